package com.sina.ssvideo.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchemeActivityTest {

    @Before
    fun setUp() = Starts.prepare()

    @After
    fun tearDown() = dropAddedRoutes()

    /**
     * Created in the first test so a screen is alive when the links open.
     */
    class AliveScreen : BaseActivity()

    /** Opens the link and returns the screens it started, first started first. */
    private fun open(link: String): List<Intent> {
        // Only create() is run: by then the activity must have started its screens and be
        // finishing.
        val activity = Robolectric.buildActivity(SchemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get()
        assertTrue(activity.isFinishing)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric hands back the last-started activity first, so the drained list is reversed;
        // draining also leaves the record empty for the next link.
        return generateSequence { app.nextStartedActivity }.toList().reversed()
    }

    private fun screens(link: String) = open(link).map { it.component?.className }

    /** Opens the link and returns the extras of the one screen it started, checking it is the route's. */
    private fun landsOn(link: String, path: String): Bundle {
        // Called before opening, so a route the build lacks leads to Landing and the started
        // intent can still be matched to it.
        val dest = destination(path)
        val intent = open(link).single()
        assertEquals(link, dest.name, intent.component?.className)
        return intent.extras ?: Bundle()
    }

    @Test
    fun eachHostOpensItsScreenWithItsExtras() {
        Robolectric.buildActivity(AliveScreen::class.java).create()

        assertEquals("story", landsOn("ssvideo://main?tab=story", "/app/main").getString("tab"))
        // The url arrives percent-encoded and must reach the web screen decoded.
        landsOn("ssvideo://h5?url=http%3A%2F%2F127.0.0.1%2Ffiles%2Fpage.html&title=Help", "/app/web").let {
            assertEquals("http://127.0.0.1/files/page.html", it.getString("url"))
            assertEquals("Help", it.getString("title"))
        }
        assertEquals(7L, landsOn("ssvideo://user?uid=7", "/user/guest").getLong("uid"))
        landsOn("ssvideo://status?lid=5001&sid=s1&type=1&cid=3", "/video/detail").let {
            assertEquals(5001L, it.getLong("lid"))
            assertEquals("s1", it.getString("sid"))
            assertEquals(1, it.getInt("type"))
            assertEquals("3", it.getString("cid"))
        }
        landsOn("ssvideo://invite", "/finance/invite")
        assertEquals(20, landsOn("ssvideo://invitecode?coin=20", "/finance/fill_invitation").getInt("coin"))
        landsOn("ssvideo://instructions", "/finance/instruction")
        // with a screen alive, start opens nothing
        assertEquals(emptyList<String>(), screens("ssvideo://start"))
    }

    @Test
    fun linkWithNoScreenAliveOpensMainFirst() {
        val main = destination("/app/main").name
        // With no activity created in this test, a status link opens /app/main first and then the
        // detail; start opens only SplashActivity.
        assertEquals(listOf(main, destination("/video/detail").name), screens("ssvideo://status?lid=5001"))
        assertEquals(listOf(SplashActivity::class.java.name), screens("ssvideo://start"))
    }

    @Test
    fun badLinkFallsBackToSplash() {
        val main = destination("/app/main").name
        // An unknown host still opens main first, then falls back to SplashActivity.
        assertEquals(listOf(main, SplashActivity::class.java.name), screens("ssvideo://nowhere?x=1"))
    }
}
