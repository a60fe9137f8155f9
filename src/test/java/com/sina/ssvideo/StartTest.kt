/*
 * Drives the app's start under Robolectric against the stub API server: a SplashActivity is built,
 * the main looper is run until MainActivity is asked for, and the outcome is read from the config
 * cache, ConfigManager, the server's request record and the Request log. Two tests grant
 * permissions and follow the config request, with the server up and then down; two deny them
 * through ProxyActivity and follow the timed jump to main.
 */
package com.sina.ssvideo

import android.content.pm.PackageManager
import android.os.Looper
import cn.ezandroid.ezpermission.ProxyActivity
import com.sina.ssvideo.main.SplashActivity
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.module.config.Category
import com.weibo.xvideo.module.config.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The program's start: Application, SplashActivity, the config request, then the request for /app/main. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Runs before each test, so every test starts logged out and pointed at the server, with no
     * MainActivity starts recorded.
     */
    @Before
    fun setUp() = Starts.prepare()

    @Test
    fun startFetchesAndCachesTheConfigThenAsksForMain() {
        assertEquals("1.0.0", Build.config.versionName)
        Starts.grantPermissions()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waiting on both keeps the asserts below from running before the cache is written;
        // runUntil gives up after 10 s, and the asserts then catch it.
        Starts.runUntil { Starts.mainStarts().isNotEmpty() && CacheManager.getInstance().get("key_cids_cache") != null }

        assertEquals(1, Starts.mainStarts().size)
        assertTrue(splash.isFinishing)
        // The categories the stub server's config answers with; after the start they must be in
        // ConfigManager and in the cache alike.
        val seed = listOf(Category("1", "Recommended"), Category("3", "Funny"), Category("4", "Music"), Category("5", "Pets"))
        assertEquals(seed, ConfigManager.categories)
        assertEquals(seed, CacheManager.getInstance().get("key_cids_cache"))
        assertEquals(true, CacheManager.getInstance().get("key_bonus_enable_cache"))
        // the request went out signed, with the common parameters of a logged-out client
        val request = Starts.server.requests("user/profile").last()
        // prepare() logged out, so the session_id sent is "-"; the sign is checked only for its
        // 32-character length.
        assertEquals("-", request["session_id"])
        assertEquals(32, request["sign"]!!.length)
    }

    @Test
    fun startWithTheServerDownUsesTheCachedConfigAndStillAsksForMain() {
        Starts.grantPermissions()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        Starts.runUntil { CacheManager.getInstance().get("key_cids_cache") != null }
        val cached = CacheManager.getInstance().get("key_cids_cache")

        // mainStarts keeps the first splash's start, so the second brings the count to 2; waiting
        // for a failed request as well makes sure the config call was tried against the stopped
        // server.
        Starts.withServerDown {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            Starts.runUntil { Starts.mainStarts().size == 2 && failedRequests() > 0 }
            assertEquals(2, Starts.mainStarts().size)
            assertTrue(splash.isFinishing)
        }
        // The server is up again here; exactly one request failed, and the categories still equal
        // what the first start cached.
        assertEquals(1, failedRequests())
        assertEquals(cached, ConfigManager.categories)
        assertEquals(cached, CacheManager.getInstance().get("key_cids_cache"))
    }

    /** The network layer logs each failed request (common/net/Disposables.kt). */
    private fun failedRequests() = ShadowLog.getLogsForTag("Request").count { it.msg.startsWith("IOException") }

    private fun denyPermissions(splash: SplashActivity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Without granted permissions the splash asks for them by starting ProxyActivity; the 100
        // ms idle lets that start happen, and here the intent is built and every requested
        // permission is answered as denied.
        val proxy = Robolectric.buildActivity(ProxyActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val request = shadowOf(proxy).lastRequestedPermission
        proxy.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    }

    @Test
    fun deniedPermissionsAskForMainAfterOneAndAHalfSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        denyPermissions(splash)

        // The jump is timed from the denial: at 1499 ms nothing has started, and 1 ms more (1500
        // in all) starts MainActivity and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499))
        assertEquals(0, Starts.mainStarts().size)
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, Starts.mainStarts().size)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aSplashLeftBeforeItsJumpAsksForMainOnceItIsBack() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        denyPermissions(controller.get())
        controller.pause().stop()
        // While stopped, 3000 ms pass, twice the 1500 ms delay, and still no MainActivity start;
        // the jump waits for the splash to come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(0, Starts.mainStarts().size)

        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, Starts.mainStarts().size)
        assertTrue(controller.get().isFinishing)
    }
}
