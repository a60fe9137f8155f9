package com.sina.ssvideo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.sina.push.PushManager
import com.sina.push.service.SinaPushService
import com.sina.push.stub.PushServer
import com.sina.ssvideo.main.MainActivity
import com.sina.ssvideo.main.SplashActivity
import com.weibo.cd.base.BaseApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start command (README): the stub API and push servers, then the real Application and SplashActivity
 * under Robolectric, the main looper run until the app moves on to MainActivity, which is then started
 * and given 3 s to load, and a PNG of the screen it shows then (target/launcher.png). Not a test: the normal
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() {
        println("[launcher] API server at ${Starts.server.baseUrl()}")
        Starts.prepare()
        // the push server stand-in, set through the SDK's debug IP/port; Android would start the push service
        // that the app's start asked for
        val push = PushServer()
        PushManager.getInstance(BaseApplication.instance).apply {
            setIPDebuggable(true)
            setDebugIP(push.host)
            setDebugPort(push.port)
        }
        Robolectric.buildService(SinaPushService::class.java, shadowOf(BaseApplication.instance).nextStartedService).create().startCommand(0, 1)
        Starts.grantPermissions()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Starts.runUntil { Starts.mainStarts().isNotEmpty() }
        println("[launcher] ${splash.javaClass.simpleName} shown, config requests: ${Starts.server.requests("user/profile").size}")

        var screen: Activity = splash
        try {
            screen = Robolectric.buildActivity(MainActivity::class.java, Starts.mainStarts().first()).setup().get()
            val end = System.currentTimeMillis() + 3_000
            Starts.runUntil { System.currentTimeMillis() > end }
        } catch (e: NullPointerException) {
            // MainActivity casts each tab page it gets from ARouter; a page not in the build comes back null
            println("[launcher] MainActivity could not open: tab pages not in the build (${Starts.lostRoutes})")
        }
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/launcher.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[launcher] reached: ${screen.javaClass.simpleName}; push server logins: ${push.loginCount} at ${push.host}:${push.port}")
        println("[launcher] screen saved to ${png.absolutePath}")
        Starts.server.stop()
        push.close()
    }
}
