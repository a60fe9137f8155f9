package com.sina.ssvideo

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.alibaba.android.arouter.facade.template.ILogger
import com.alibaba.android.arouter.launcher.ARouter
import com.sina.ssvideo.main.MainActivity
import com.sina.ssvideo.stub.ApiServer
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.module.login.LoginManager
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the tests and the launcher share: the stub API server the app is pointed at, the routes ARouter
 * was asked for but does not have, the starts of MainActivity, and running the main looper until something
 * has happened.
 */
object Starts {

    /** One server per Robolectric sandbox: the app's ApiService keeps the first base URL it is built with. */
    var server: ApiServer = ApiServer.start()

    /** Paths ARouter could not find: ARouter logs them as warnings. */
    val lostRoutes = mutableListOf<String>()

    private val mainStarts = mutableListOf<Intent>()

    /** The intents that started MainActivity so far, taken off Robolectric's record of started activities. */
    fun mainStarts(): List<Intent> {
        generateSequence { shadowOf(BaseApplication.instance).nextStartedActivity }.toList().asReversed()
                .filterTo(mainStarts) { it.component?.className == MainActivity::class.java.name }
        return mainStarts
    }

    /** Points the app at the server through its own key_host setting, logged out, and records ARouter's lost routes. */
    fun prepare() {
        PreferenceUtil.putString("key_host", server.baseUrl())
        LoginManager.logout()
        lostRoutes.clear()
        mainStarts.clear()
        ARouter.setLogger(object : ILogger {
            override fun warning(tag: String?, message: String?) {
                Regex("path \\[([^]]*)]").find(message ?: "")?.let { lostRoutes += it.groupValues[1] }
            }
            override fun showLog(isShowLog: Boolean) {}
            override fun showStackTrace(isShowStackTrace: Boolean) {}
            override fun debug(tag: String?, message: String?) {}
            override fun info(tag: String?, message: String?) {}
            override fun error(tag: String?, message: String?) {}
            override fun error(tag: String?, message: String?, e: Throwable?) {}
            override fun monitor(message: String?) {}
            override fun isMonitorMode() = false
            override fun getDefaultTag() = "ARouter"
        })
    }

    fun grantPermissions() {
        shadowOf(BaseApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
    }

    /** Runs the main looper in 50 ms steps, while requests take their real time, until done() or 10 s. */
    fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Stops the server for the block, then starts it again on the same port. */
    fun withServerDown(block: () -> Unit) {
        val port = server.baseUrl().substringAfterLast(':').trimEnd('/').toInt()
        server.stop()
        try {
            block()
        } finally {
            server = ApiServer.start(port)
        }
    }
}
