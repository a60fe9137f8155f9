/*
 * Feeds notification bodies to PushProxyActivity and checks what it starts for each after_open
 * value: go_custom opens a scheme, go_activity starts a named class with extras, go_url opens
 * WebViewActivity, and go_app starts SplashActivity. click builds the proxy with the JSON as its
 * body extra, lets the main looper run for one second, and collects the started intents oldest
 * first. The routes set up before each test keep /app/main and /app/web resolvable.
 */
package com.weibo.xvideo.module.push

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.launcher.ARouter
import com.sina.ssvideo.Starts
import com.sina.ssvideo.main.MainActivity
import com.sina.ssvideo.main.SplashActivity
import com.sina.ssvideo.main.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An Umeng notification clicked while the app is not running, as PushProxyActivity receives it. */
@RunWith(RobolectricTestRunner::class)
class PushHelperTest {

    @Before
    fun routes() {
        Starts.prepare()
        // Screens not built yet get a plain Activity behind their route, so the navigation asked for shows as an intent.
        ARouter.getInstance().addRouteGroup(IRouteGroup { routes ->
            for (path in listOf("/app/main", "/app/web")) {
                // putIfAbsent leaves any route already registered for a path unchanged, so only
                // missing paths get the plain Activity.
                routes.putIfAbsent(path, RouteMeta.build(RouteType.ACTIVITY, Activity::class.java, path, "app", null, -1, Int.MIN_VALUE))
            }
        })
    }

    private fun click(body: String): List<Intent> {
        // Only create() runs; the test expects the proxy to read the body and start its targets
        // from that alone.
        Robolectric.buildActivity(PushProxyActivity::class.java, Intent().putExtra("body", body)).create()
        // One simulated second lets posted and delayed work on the main looper run before the
        // intents are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // the shadow hands out the newest first; in start order:
        return generateSequence { app.nextStartedActivity }.toList().asReversed()
    }

    @Test
    fun customActionOpensScheme() {
        // The url parameter is percent-encoded in the scheme and is expected back decoded; the
        // title passes through as is.
        val started = click("""{"body":{"after_open":"go_custom","custom":"ssvideo://h5?url=http%3A%2F%2F127.0.0.1%2Fnews&title=News"}}""")
        assertEquals("http://127.0.0.1/news", started.last().getStringExtra("url"))
        assertEquals("News", started.last().getStringExtra("title"))
    }

    @Test
    fun openActivityStartsNamedScreenWithTypedExtras() {
        // Every extra arrives as a string; the asserts below expect each one typed from its text.
        val started = click("""{"body":{"after_open":"go_activity","activity":"com.weibo.xvideo.user.module.user.UserActivity"},
            "extra":{"uid":"42","lid":"9876543210","top":"true","ratio":"0.5","name":"abc"}}""")
        val intent = started.last()
        assertEquals("com.weibo.xvideo.user.module.user.UserActivity", intent.component?.className)
        val extras = intent.extras!!
        // "42" becomes an Int and "9876543210", beyond Int range, becomes a Long. "true" becomes a
        // Boolean, "0.5" a Float, and "abc" stays a String.
        assertEquals(42, extras.get("uid"))
        assertEquals(9876543210L, extras.get("lid"))
        assertEquals(true, extras.get("top"))
        assertEquals(0.5f, extras.get("ratio"))
        assertEquals("abc", extras.get("name"))
    }

    @Test
    fun openUrlOpensInAppBrowser() {
        // The url has spaces around it, and the started intent must carry it trimmed.
        val started = click("""{"body":{"after_open":"go_url","url":" http://127.0.0.1/help "},"extra":{"title":"Help","gohome":"true"}}""")
        assertEquals("http://127.0.0.1/help", started.last().getStringExtra("url"))
        assertEquals("Help", started.last().getStringExtra("title"))
        // the push's extras are strings: back from the page still opens the main screen
        val web = Robolectric.buildActivity(WebViewActivity::class.java, started.last()).setup().get()
        web.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(web).nextStartedActivity.component?.className)
    }

    @Test
    fun launchAppStartsSplash() {
        val started = click("""{"body":{"after_open":"go_app"}}""")
        // Exactly one start is expected, the splash screen, with nothing routed through main.
        assertEquals(listOf(SplashActivity::class.java.name), started.map { it.component?.className })
    }
}
