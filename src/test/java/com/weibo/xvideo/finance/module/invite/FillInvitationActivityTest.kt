/*
 * Opens FillInvitationActivity with a coin extra of 100 and submits invitation codes through its
 * form. A valid code hides the fill layout, shows 100 as the reward and raises the user's server
 * balance by 100. An unknown code shows the invalid-status toast and leaves the form visible. Each
 * case uses its own freshly logged-in phone.
 */
package com.weibo.xvideo.finance.module.invite

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.xvideo.finance.Finances
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.module.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FillInvitationActivityTest {

    @Before
    fun setUp() {
        Starts.prepare()
        LoginManager.logout()
    }

    /**
     * Builds a new activity on each call, types the code and taps commit. The answer arrives
     * later, so callers wait with Starts.runUntil.
     */
    private fun submit(code: String): FillInvitationActivity {
        // The "coin" extra is the reward the screen shows; the test expects it to agree with the
        // 100 the server credits.
        val intent = Intent(RuntimeEnvironment.getApplication(), FillInvitationActivity::class.java).putExtra("coin", 100)
        val activity = Robolectric.buildActivity(FillInvitationActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.fill_edit).setText(code)
        activity.findViewById<View>(R.id.fill_commit).performClick()
        return activity
    }

    @Test
    fun validCodeRewardsAndInvalidOneShowsItsMessage() {
        val uid = Finances.login("13800002101").user!!.uid
        val coins = Starts.server.coins(uid)
        // K7M2QP belongs to a seed user
        val activity = submit("K7M2QP")
        val fillLayout = activity.findViewById<View>(R.id.fill_fill_layout)
        Starts.runUntil { fillLayout.visibility == View.GONE }
        assertEquals(View.GONE, fillLayout.visibility)
        assertEquals("100", activity.findViewById<TextView>(R.id.fill_number).text.toString())
        assertEquals(coins + 100, Starts.server.coins(uid))

        // Switches to a second new user before the invalid code, so this failure is kept apart
        // from the first user's accepted code.
        Finances.login("13800002102")
        // ZZZZZZ is a code the server does not know.
        val other = submit("ZZZZZZ")
        Starts.runUntil { Finances.toast() != null }
        assertEquals(other.getString(R.string.fill_invalid_status), Finances.toast())
        assertEquals(View.VISIBLE, other.findViewById<View>(R.id.fill_fill_layout).visibility)
    }
}
