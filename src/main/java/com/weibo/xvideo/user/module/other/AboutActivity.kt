/*
 * Shows the about screen with the app version, plus the build number and build time in debug
 * builds only. In debug builds, tapping the logo also opens the debug route. onCreate sets the
 * layout before initView looks up its views, then creates the ImmersionBar that onDestroy
 * releases.
 */
package com.weibo.xvideo.user.module.other

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.barlibrary.ImmersionBar
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.user.R

class AboutActivity : BaseActivity() {
    private var immersionBar: ImmersionBar? = null

    override fun createTitleBar(): BaseActivity.TitleBar {
        // The title bar overlays the content and takes in the status bar area.
        return TitleBarBuilder().setOverlay(true).setWithStatusBar(true).build(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initView()
        immersionBar = ImmersionBar.with(this)
        immersionBar?.transparentStatusBar()?.init()
    }

    private fun initView() {
        setTitle(R.string.about)
        findViewById<View>(R.id.about_logo).throttleClick {
            // In release builds, tapping the logo does nothing.
            if (Build.config.debug) {
                ARouter.getInstance().build("/app/debug").navigation(this@AboutActivity)
            }
        }
        // A release build shows only the version label and name; a debug build adds a space, the
        // build number and the formatted build time.
        var text = getString(R.string.about_version) + Build.config.versionName
        if (Build.config.debug) {
            text += " " + Build.config.buildVersion
            text += getString(R.string.build_time, Build.config.buildTime)
        }
        val versionTv = findViewById<TextView>(R.id.version)
        versionTv.text = text
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Any failure while releasing the bar is logged and swallowed, so destroy always
            // completes.
            immersionBar?.destroy()
        } catch (e: Throwable) {
            Logger.warn(e)
        }

    }

    override fun getPageName(): String {
        return "1027"
    }
}
