/*
 * Checks MainActivity's tabs, bottom bar, sign popup and back and volume keys under Robolectric.
 * Each test points the app at the stub server, gives the four tab fragment routes an empty page
 * where the build has none, and records ClickTabEvents from the event bus; bonus() sets the
 * server's switch and fetches the config before the activity opens, since the finance tab follows
 * it.
 */
package com.sina.ssvideo.main

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import com.alibaba.android.arouter.facade.enums.RouteType
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sina.ssvideo.R
import com.sina.ssvideo.Starts
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.view.ScrollableViewPager
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.event.ClickTabEvent
import com.weibo.xvideo.finance.module.sign.LoginSignDialog
import com.weibo.xvideo.module.config.ConfigManager
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Filled by onClickTab through EventBus while this test object is registered.
     */
    private val clicks = mutableListOf<ClickTabEvent>()

    @Subscribe
    fun onClickTab(event: ClickTabEvent) {
        clicks += event
    }

    @Before
    fun setUp() {
        Starts.prepare()
        // Each tab page comes from one of these routes; destination adds an EmptyPage fragment
        // route for any the build lacks.
        listOf("/video/main", "/story/main", "/finance/main", "/user/main").forEach { destination(it, RouteType.FRAGMENT) }
        EventBusHelper.registerEvent(this)
    }

    @After
    fun tearDown() {
        EventBusHelper.unregisterEvent(this)
        dropAddedRoutes()
    }

    /** Sets the server's bonus switch and fetches the config, as the start does. */
    private fun bonus(on: Boolean) {
        Starts.server.setBonusEnable(on)
        var done = false
        // The callback only sets the flag; runUntil polls it while the real request takes its
        // time, up to 10 s.
        ConfigManager.requestConfig { done = true }
        Starts.runUntil { done }
        assertEquals(on, ConfigManager.isBonusEnabled())
    }

    /**
     * A null tab still puts the extra, as a null string; open(null) starts on the first page.
     */
    private fun open(tab: String?): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("tab", tab)).setup()

    private val MainActivity.pager get() = findViewById<ScrollableViewPager>(R.id.pager)
    private val MainActivity.bar get() = findViewById<BottomNavigationView>(R.id.navigation)

    @Test
    fun tabExtraSelectsTheTabOnStartAndOnNewIntent() {
        bonus(true)
        val controller = open("user")
        val main = controller.get()
        // With bonus on there are four pages and "user" is the last, index 3; "bonus" then selects
        // the finance tab at 2 and "story" the short video tab at 1.
        assertEquals(4, main.pager.adapter!!.count)
        assertEquals(3, main.pager.currentItem)
        assertEquals(R.id.navigation_user, main.bar.selectedItemId)

        controller.newIntent(Intent().putExtra("tab", "bonus"))
        assertEquals(2, main.pager.currentItem)
        assertEquals(R.id.navigation_finance, main.bar.selectedItemId)
        controller.newIntent(Intent().putExtra("tab", "story"))
        assertEquals(1, main.pager.currentItem)
        assertEquals(R.id.navigation_short_video, main.bar.selectedItemId)
    }

    @Test
    fun tappingATabMovesThePagerAndTappingItAgainPostsClickTab() {
        bonus(true)
        val main = open(null).get()
        assertEquals(0, main.pager.currentItem)

        // The first tap on a tab only moves the pager and posts no ClickTabEvent; a second tap on
        // the tab already shown posts one with its index, 1 here. The bar is transparent on this
        // tab and white on the user tab.
        main.bar.findViewById<View>(R.id.navigation_short_video).performClick()
        assertEquals(1, main.pager.currentItem)
        assertEquals(Color.TRANSPARENT, (main.bar.background as ColorDrawable).color)
        assertEquals(emptyList<ClickTabEvent>(), clicks)

        main.bar.findViewById<View>(R.id.navigation_short_video).performClick()
        assertEquals(listOf(ClickTabEvent(1)), clicks)
        main.bar.findViewById<View>(R.id.navigation_user).performClick()
        assertEquals(3, main.pager.currentItem)
        assertEquals(Color.WHITE, (main.bar.background as ColorDrawable).color)
    }

    @Test
    fun aLoggedOutStartShowsTheSignPopupAt280dp() {
        bonus(true)
        open(null)
        val dialog = ShadowDialog.getLatestDialog() as LoginSignDialog
        val root = dialog.findViewById<View>(com.weibo.xvideo.finance.R.id.sign_bg).parent as View
        // The width is 280 dp in pixels: at density 2.0 that is 560, with toInt() cutting any
        // fraction.
        assertEquals((280 * root.resources.displayMetrics.density).toInt(), root.width)
    }

    @Test
    fun backOnceShowsTheHintAndTwiceExits() {
        val main = open(null).get()
        // The first back press only shows a hint toast; the second finishes the activity.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals(1, ShadowToast.shownToastCount())

        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun volumeUpOnTheVideoTabUnmutes() {
        mute = true
        val main = open("video").get()
        // mute is a top-level flag, so the key's effect is read from it alone.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(mute)
    }

    @Test
    fun bonusOffRemovesTheFinanceTabAndPutsUserAtTwo() {
        // With bonus off the finance page and menu item are gone and the tabs shift: "user" lands
        // at index 2, and a "bonus" tab extra leaves the pager where it was.
        bonus(false)
        val controller = open("user")
        val main = controller.get()
        assertEquals(3, main.pager.adapter!!.count)
        assertEquals(3, main.bar.menu.size())
        assertNull(main.bar.menu.findItem(R.id.navigation_finance))
        assertEquals(2, main.pager.currentItem)
        assertEquals(R.id.navigation_user, main.bar.selectedItemId)

        controller.newIntent(Intent().putExtra("tab", "bonus"))
        assertEquals(2, main.pager.currentItem)
    }
}
