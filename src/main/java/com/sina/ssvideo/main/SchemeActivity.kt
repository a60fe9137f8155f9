/*
 * Receives a deep-link URI, hands it to Scheme routing, and finishes itself every time, whether or
 * not there was data. When the app has no other activities, it first opens the main screen for
 * links that are neither main nor start schemes, and it starts SplashActivity if the link cannot
 * be opened.
 */
package com.sina.ssvideo.main

import android.content.Intent
import android.os.Bundle

import com.alibaba.android.arouter.launcher.ARouter
import com.sina.ssvideo.R
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.common.router.Scheme
import com.weibo.xvideo.module.push.PushProxyActivity

class SchemeActivity : PushProxyActivity() {

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_transparent)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.let {
            val uri = it.data
            uri?.let {
                val url = uri.toString()
                // The full URI string is logged before any routing.
                Logger.info("SchemeActivity", url)
                // 无Activity，且不是主页或启动页的scheme，进入main
                if (!BaseApplication.instance.hasActivities() && !Scheme.isMainOrStartScheme(url)) {
                    ARouter.getInstance().build("/app/main").navigation(this)
                }
                // 是否可跳转
                if (!Scheme.openScheme(url, this)) {
                    // 跳转失败，且无Activity，进入启动页
                    if (!BaseApplication.instance.hasActivities()) {
                        // Reached only when openScheme returns false and there are still no
                        // activities.
                        startActivity(Intent(this, SplashActivity::class.java))
                    }
                }
            }
        }
        // Runs even when the intent or its data is null, so this activity never stays open.
        finish()
    }
}
