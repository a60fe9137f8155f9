/*
 * Calls checkSign on the finance service, reached through FinanceServiceHelper.instanceLazy, for a
 * user not yet signed today; this must pop up a SignDialog. Tapping its button raises the server
 * balance by 10 and shows "+10". A second SignDialog, built by hand with a default SignInfo, then
 * tries again. It must get the duplicate toast, with the balance unchanged.
 */
package com.weibo.xvideo.finance.module.sign

import android.view.View
import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.xvideo.api.FinanceServiceHelper
import com.weibo.xvideo.finance.Finances
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.data.entity.SignInfo
import com.weibo.xvideo.module.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignDialogTest {

    @Before
    fun setUp() {
        Starts.prepare()
        LoginManager.logout()
    }

    @Test
    fun signsInOnceAndRefusesTheDuplicate() {
        val uid = Finances.login("13800002001").user!!.uid
        val coins = Starts.server.coins(uid)
        val host = Robolectric.buildActivity(Finances.HostActivity::class.java).setup().get()

        // the service MainActivity reaches through /finance/service shows the popup: today is not signed
        FinanceServiceHelper.instanceLazy.service!!.checkSign(host)
        Starts.runUntil { ShadowDialog.getLatestDialog() is SignDialog }
        val dialog = ShadowDialog.getLatestDialog() as SignDialog
        val button = dialog.findViewById<View>(R.id.sign_button)!!
        button.performClick()
        // The button hides once the server has accepted the sign-in; only then is the balance
        // read.
        Starts.runUntil { button.visibility == View.GONE }
        assertEquals(coins + 10, Starts.server.coins(uid))
        assertTrue(dialog.findViewById<TextView>(R.id.sign_coin)!!.text.contains("+10"))

        // a second sign-in the same day is refused with its message
        val again = SignDialog(host, SignInfo())
        again.show()
        again.findViewById<View>(R.id.sign_button)!!.performClick()
        Starts.runUntil { Finances.toast() != null }
        assertEquals(host.getString(R.string.sign_duplicate), Finances.toast())
        assertEquals(coins + 10, Starts.server.coins(uid))
    }
}
