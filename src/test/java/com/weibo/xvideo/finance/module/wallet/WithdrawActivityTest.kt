/*
 * Withdraws for a seed user holding 15.00 yuan and checks each screen along the way. The first
 * open shows the balance. Confirming leads to WithdrawResultFragment with 0.3, and the
 * WalletActivity money list names the channel as Weibo. Opening the form again shows 14.70 and an
 * already selected confirm button, and a click yields the already-withdrawn toast.
 */
package com.weibo.xvideo.finance.module.wallet

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.finance.Finances
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.data.entity.WalletItemData
import com.weibo.xvideo.module.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WithdrawActivityTest {

    @Before
    fun setUp() {
        Starts.prepare()
        LoginManager.logout()
    }

    /**
     * Builds a fresh WithdrawActivity and waits for the confirm button to turn visible, taken as a
     * sign the form has loaded. Returns both, so callers can read the screen and click.
     */
    private fun open(): Pair<WithdrawActivity, View> {
        val activity = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        val confirm = activity.findViewById<View>(R.id.confirm)
        Starts.runUntil { confirm.visibility == View.VISIBLE }
        return activity to confirm
    }

    /**
     * The balance label is looked up under top_mask, which keeps it apart from any other view with
     * the money id, such as the result fragment's.
     */
    private fun balance(activity: WithdrawActivity) =
        activity.findViewById<View>(R.id.top_mask).findViewById<TextView>(R.id.money).text

    @Test
    fun withdrawsOnceAndRefusesASecondTheSameDay() {
        // a seed user with 15.00 yuan; the first amount offered is 0.30
        Finances.login("13800000001")
        val (activity, confirm) = open()
        assertEquals(activity.getString(R.string.withdraw_title_money, "15.00"), balance(activity).toString())
        confirm.performClick()
        Starts.runUntil { activity.supportFragmentManager.fragments.any { it is WithdrawResultFragment } }
        // single() fails if any other fragment is still attached, so the result screen must be the
        // only one.
        val result = activity.supportFragmentManager.fragments.single() as WithdrawResultFragment
        assertEquals(activity.getString(R.string.withdraw_result_money, 0.3f), result.requireView().findViewById<TextView>(R.id.money).text.toString())
        // the wallet names the channel chosen, the first (type 1: Weibo)
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        val list = wallet.findViewById<RecyclerView>(R.id.wallet_money_list)
        Starts.runUntil { list.visibility == View.VISIBLE }
        @Suppress("UNCHECKED_CAST")
        assertEquals("Weibo", (list.adapter as BaseRecyclerCommonAdapter<WalletItemData>).data[0].desc)

        // the form knows today's withdrawal; the server refuses one more
        val (again, button) = open()
        // 15.00 minus the 0.30 withdrawn is 14.70, so the form shows the balance from after the
        // withdrawal.
        assertEquals(again.getString(R.string.withdraw_title_money, "14.70"), balance(again).toString())
        // The selected state is how the form marks that today's withdrawal is already made.
        assertTrue(button.isSelected)
        button.performClick()
        Starts.runUntil { Finances.toast() != null }
        assertEquals(again.getString(R.string.error_had_withdraw), Finances.toast())
    }
}
