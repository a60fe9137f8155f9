/*
 * Screen shell for the video detail route: it shows a DetailFragment in R.id.container under a
 * black status bar, giving the fragment the launching intent's extras as its arguments.
 */
package com.weibo.xvideo.video.module.detail

import android.graphics.Color
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.xvideo.video.R

@Route(path = "/video/detail")
class DetailActivity : BaseActivity() {
    private var fragment: DetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        window?.statusBarColor = Color.BLACK
        fragment = DetailFragment()
        fragment?.let {
            it.arguments = intent.extras
            it.setOnFinishCallback(object : BaseFragment.OnFinishCallback {
                override fun onFinish() {
                    // When the fragment asks to finish, finishAfterTransition lets any
                    // shared-element return transition play before the activity closes.
                    ActivityCompat.finishAfterTransition(this@DetailActivity)
                }
            })
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, it)
                    .commit()
        }
    }
}
