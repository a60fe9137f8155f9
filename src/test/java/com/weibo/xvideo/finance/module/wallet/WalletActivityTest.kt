/*
 * Signs a new user in through FinanceApiService to earn coins, then opens WalletActivity on its
 * coin tab. Once the coin list shows, its adapter rows are checked: the first row's total equals
 * the sign-in's coin, all totals add up to the server balance, and the money list stays hidden.
 */
package com.weibo.xvideo.finance.module.wallet

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.xvideo.finance.Finances
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.common.FinanceApiService
import com.weibo.xvideo.finance.data.entity.WalletItemData
import com.weibo.xvideo.module.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {

    @Before
    fun setUp() {
        Starts.prepare()
        LoginManager.logout()
    }

    @Test
    fun coinTabShowsTheCoinsEarned() {
        val uid = Finances.login("13800002301").user!!.uid
        // Calls the sign-in API directly and blocks for the reply; its coin value is what the
        // newest wallet row must show.
        val coin = FinanceApiService.api.userSign().blockingFirst().getData()!!.coin
        // The tab extra picks the coin list, which is the list the test then waits on.
        val intent = Intent(RuntimeEnvironment.getApplication(), WalletActivity::class.java).putExtra("tab", WalletActivity.COIN_TAB)
        val activity = Robolectric.buildActivity(WalletActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.wallet_coin_list)
        Starts.runUntil { list.visibility == View.VISIBLE }

        @Suppress("UNCHECKED_CAST")
        val rows = (list.adapter as BaseRecyclerCommonAdapter<WalletItemData>).data
        // newest first: the sign-in, then the newcomer reward; together the user's balance
        assertEquals(coin, rows[0].total)
        // A newcomer reward of 100 plus a sign-in of 10 gives 110, and this must equal the server
        // balance.
        assertEquals(Starts.server.coins(uid), rows.sumOf { it.total })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.wallet_money_list).visibility)
    }
}
