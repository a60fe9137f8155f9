/*
 * Shows the launch screen, asks for storage and phone-state permissions, and then either hands the
 * screen to a splash ad or jumps to the main route. Three flags carry the state: adReady and
 * timerDone are set by the ad callbacks, and jumpPending marks that a delayed jump to main has
 * been scheduled. Every jump goes through jumpRunnable on the shared handler. onPause cancels it,
 * and onResume posts it again when the flags still call for a jump, so navigation only happens
 * while the screen is in front.
 */
package com.sina.ssvideo.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import cn.ezandroid.ezpermission.EZPermission
import cn.ezandroid.ezpermission.Permission
import cn.ezandroid.ezpermission.PermissionCallback

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.barlibrary.ImmersionBar
import com.sina.ssvideo.R
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.advertise.AdvertiseHelper
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.module.config.ConfigManager

@Route(path = "/app/splash")
class SplashActivity : BaseActivity() {

    override fun getPageName() = "1029"

    private var immersionBar: ImmersionBar? = null

    private val slogan by bindView<ImageView>(R.id.slogan)
    private val copyright by bindView<ImageView>(R.id.copyright)
    private val container by bindView<FrameLayout>(R.id.splash_container)
    private val logo by bindView<ImageView>(R.id.logo)

    private val handler = Handler()

    /**
     * Set when the ad fetch starts; the third ad callback measures elapsed time from it.
     */
    private var launchTime: Long = 0

    private val jumpRunnable = Runnable {
        navigateToMain()
    }

    private var adReady = false

    private var timerDone = false

    /**
     * True once a jump to main has been scheduled; the first ad callback clears it and cancels
     * that jump.
     */
    private var jumpPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        immersionBar = ImmersionBar.with(this)
        immersionBar?.transparentStatusBar()?.init()
        // Finish a duplicate instance that was brought on top of an existing task.
        if (!isTaskRoot) {
            val intent = intent
            if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
                finish()
                return
            }
        }
        // Permissions are requested 100 ms after creation, while the config request below starts
        // at once.
        handler.postDelayed({
            requestPermissions()
        }, 100)
        ConfigManager.requestConfig()
    }

    private fun requestPermissions() {
        EZPermission.permissions(
                Permission(*Permission.STORAGE),
                Permission("android.permission.READ_PHONE_STATE")
        ).apply(this, object : PermissionCallback {
            override fun onPermissionDenied(deniedPermission: Permission?, isNoLongerPrompted: Boolean) {
                // A denial skips the ad and jumps to main after 1500 ms; the flag lets onResume
                // post the jump again if a pause removes it.
                jumpPending = true
                handler.postDelayed(jumpRunnable, 1500)
            }

            override fun onAllPermissionsGranted() {
                fetchAdvertise()
            }
        })
    }

    private fun navigateToMain() {
        ARouter.getInstance().build("/app/main").navigation(this)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Posts again the jump that onPause removed. Example: a permission is denied, the user
        // leaves before 1500 ms, comes back, and main opens 100 ms later.
        if ((adReady && timerDone) || jumpPending) {
            handler.postDelayed(jumpRunnable, 100)
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(jumpRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears every pending post, including the delayed permission request, so nothing runs
        // after destruction.
        handler.removeCallbacksAndMessages(null)
        try {
            immersionBar?.destroy()
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    private fun fetchAdvertise() {
        launchTime = System.currentTimeMillis()
        AdvertiseHelper.fetchSplashAd(this, container, {
            adReady = true
            jumpPending = false
            handler.removeCallbacks(jumpRunnable)
            slogan.visibility = View.GONE
            copyright.visibility = View.GONE
            logo.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                immersionBar?.statusBarColor(R.color.white)?.statusBarDarkFont(true, 0.2f)?.init()
            } else {
                immersionBar?.statusBarColor(R.color.white)?.statusBarDarkFont(true)?.init()
            }
        }, {
            timerDone = true
            // While paused, navigation is left to onResume, which only acts if adReady is also
            // true.
            if (isResumed) {
                navigateToMain()
            }
        }, {
            val delta = System.currentTimeMillis() - launchTime
            // Keeps the splash on screen at least 1500 ms from the fetch start: after 400 ms the
            // delay is 1100 ms, and after 2000 ms it is 0.
            val delay = if (delta > 1500) 0L else 1500L - delta
            jumpPending = true
            handler.postDelayed(jumpRunnable, delay)
        })
    }

    // Back is ignored on the splash screen.
    override fun onBackPressed() {}
}
