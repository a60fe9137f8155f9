/*
 * Shows a help screen with a shadowed title bar and a LongImageView that loads help.jpg from the
 * app assets. onCreate sets the layout before it touches the bound view, because the view only
 * exists once setContentView has run.
 */
package com.weibo.xvideo.finance.module.cash

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.view.largeimage.LongImageView
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.finance.R

@Route(path = "/finance/instruction")
class HelpActivity : BaseActivity() {

    override fun getPageName() = "1037"

    override fun createTitleBar(): TitleBar {
        return TitleBarBuilder()
                .setShadow(true)
                .build(this)
    }

    private val imageView by bindView<LongImageView>(R.id.image_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setTitle(getString(R.string.finance_help))
        // AssetManager.open throws when the asset is missing or unreadable. The exception is only
        // logged, which leaves a titled page with an empty image.
        try {
            assets.open("help.jpg")
                    .apply { imageView.setImage(this) }
        } catch (e: Exception) {
            Logger.warn(e)
        }
    }

}
