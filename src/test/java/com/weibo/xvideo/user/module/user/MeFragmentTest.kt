/*
 * Shows the user tab fragment from the /user/main route in a bare BaseActivity, and every test
 * starts logged out. The first test stores two history records a few milliseconds apart. It checks
 * that the tab lists the newer one first, shows the logged-out header without a logout entry, and
 * shows a cache size ending in M. The second logs in through UserTests, taps logout and confirms
 * the dialog. It then checks that the session ends here, that one more user/logout request reached
 * the server, and that the header returns to the login prompt.
 */
package com.weibo.xvideo.user.module.user

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.common.db.HistoryManager
import com.weibo.xvideo.data.entity.StatusHistory
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.user.R
import com.weibo.xvideo.user.UserTests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MeFragmentTest {

    /**
     * Has no content view of its own, so the fragment is added to android.R.id.content.
     */
    class HostActivity : BaseActivity()

    @Before
    fun setUp() {
        Starts.prepare()
        LoginManager.logout()
    }

    /** The user tab as the main screen gets it: the fragment behind route /user/main. */
    private fun showUserTab(): View {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = ARouter.getInstance().build("/user/main").navigation() as Fragment
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    /**
     * Reads the stored lids on a separate single-thread executor and blocks on the result.
     */
    private fun stored() = Executors.newSingleThreadExecutor().submit<List<Long>> {
        HistoryManager.loadAll().map { it.lid }
    }.get()

    @Test
    fun showsThePageWithTheWatchHistoryNewestFirst() {
        val (older, newer) = UserTests.statuses().subList(4, 6)
        HistoryManager.record(8000, older)
        Starts.runUntil { stored().contains(older.lid) }
        // Keeps the two records from sharing a clock time, so the newest-first order has something
        // to show.
        Thread.sleep(5)
        HistoryManager.record(8000, newer)
        Starts.runUntil { stored().contains(newer.lid) }

        val page = showUserTab()
        val strip = page.findViewById<RecyclerViewEx>(R.id.history_list)
        // The strip turns visible only after the history has loaded.
        Starts.runUntil { strip.visibility == View.VISIBLE }
        @Suppress("UNCHECKED_CAST")
        val rows = (strip.adapter as BaseRecyclerCommonAdapter<StatusHistory>).getData()
        // Only the first two rows are compared.
        assertEquals(listOf(newer.lid, older.lid), rows.take(2).map { it.lid })
        // logged out: the header asks to log in and there is no logout entry
        assertEquals(page.context.getString(R.string.login_text), page.findViewById<TextView>(R.id.user_name).text.toString())
        assertFalse(page.findViewById<View>(R.id.logout).visibility == View.VISIBLE)
        // The cache size arrives after the view is shown, so the test waits for text before
        // checking its unit.
        Starts.runUntil { page.findViewById<TextView>(R.id.cache_size).text.isNotEmpty() }
        assertTrue(page.findViewById<TextView>(R.id.cache_size).text.endsWith("M"))
    }

    @Test
    fun logoutAsksThenEndsTheSessionOnTheServerAndHere() {
        UserTests.login()
        val page = showUserTab()
        val logout = page.findViewById<View>(R.id.logout)
        assertEquals(View.VISIBLE, logout.visibility)
        assertEquals(LoginManager.getUser()!!.nickname, page.findViewById<TextView>(R.id.user_name).text.toString())

        val calls = Starts.server.requests("user/logout").size
        logout.performClick()
        UserTests.confirm()
        Starts.runUntil { !LoginManager.isLoggedIn() }
        assertFalse(LoginManager.isLoggedIn())
        assertEquals(calls + 1, Starts.server.requests("user/logout").size)
        assertFalse(logout.visibility == View.VISIBLE)
        assertEquals(page.context.getString(R.string.login_text), page.findViewById<TextView>(R.id.user_name).text.toString())
    }
}
