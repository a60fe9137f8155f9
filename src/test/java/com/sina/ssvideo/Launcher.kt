package com.sina.ssvideo

import android.graphics.Bitmap
import android.graphics.Canvas
import com.sina.ssvideo.main.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start command (README): the stub API server, then the real Application and SplashActivity
 * under Robolectric, the main looper run until the app moves on, and a PNG of the screen it shows then
 * (target/launcher.png). Not a test: the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() {
        println("[launcher] API server at ${Starts.server.baseUrl()}")
        Starts.prepare()
        Starts.grantPermissions()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Starts.runUntil { Starts.lostRoutes.isNotEmpty() }

        val screen = splash.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/launcher.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[launcher] ${splash.javaClass.simpleName} shown, config requests: ${Starts.server.requests("user/profile").size}")
        println("[launcher] reached: navigation to ${Starts.lostRoutes.firstOrNull() ?: "nothing"} (MainActivity is not in the build yet)")
        println("[launcher] screen saved to ${png.absolutePath}")
        Starts.server.stop()
    }
}
