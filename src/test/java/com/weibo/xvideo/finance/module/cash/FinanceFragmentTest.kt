/*
 * Logs in a fresh phone, hosts FinanceFragment in an activity, and checks that the coin total it
 * shows matches the server balance for that uid. Clicking sign adds 10 coins, hides the button and
 * shows 10 as earned. A second click yields the duplicate toast. A logout LoginEvent posted on the
 * event bus must then leave no KEY_FINANCE_CACHE entry in CacheManager.
 */
package com.weibo.xvideo.finance.module.cash

import android.view.View
import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.finance.Finances
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.module.login.LoginEvent
import com.weibo.xvideo.module.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanceFragmentTest {

    @Before
    fun setUp() {
        Starts.prepare()
        // Each test starts logged out, so the login below is the only session.
        LoginManager.logout()
    }

    @Test
    fun signButtonSignsOnceThenShowsTheDuplicateAndLogoutClearsTheCache() {
        val uid = Finances.login("13800002401").user!!.uid
        val host = Robolectric.buildActivity(Finances.HostActivity::class.java).setup().get()
        val fragment = FinanceFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Marks the fragment visible; the test then waits for its data rather than asserting at
        // once.
        fragment.userVisibleHint = true
        // the header is the list's first row: it exists once the list is laid out with data
        Starts.runUntil { fragment.requireView().findViewById<TextView>(R.id.total_coin)?.text?.isNotEmpty() == true }
        val total = fragment.requireView().findViewById<TextView>(R.id.total_coin)
        // Read before any sign-in, so it is the balance the header should show first.
        val coins = Starts.server.coins(uid)
        assertEquals(coins.toString(), total.text.toString())

        val sign = fragment.requireView().findViewById<View>(R.id.sign)
        sign.performClick()
        // The sign-in reward is 10: a balance of 100 must become 110 in the header.
        Starts.runUntil { total.text.toString() == (coins + 10).toString() }
        assertEquals(View.GONE, sign.visibility)
        assertEquals("10", fragment.requireView().findViewById<TextView>(R.id.sign_get_coin).text.toString())

        // The view is GONE now, but performClick still fires its listener, so the request reaches
        // the server, which refuses a second sign-in on the same day.
        sign.performClick()
        Starts.runUntil { Finances.toast() != null }
        assertEquals(host.getString(R.string.sign_duplicate), Finances.toast())

        EventBusHelper.postEvent(LoginEvent("action_logout"))
        // Checked right after postEvent with no wait, so the test expects the logout handling to
        // clear the cache synchronously.
        assertNull(CacheManager.getInstance().get("KEY_FINANCE_CACHE"))
    }
}
