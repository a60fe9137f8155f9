/*
 * Hosts the withdraw flow in one fragment container, starting with WithdrawFragment. When a
 * WithdrawResultEvent arrives on the bus, it swaps in WithdrawResultFragment with the amount and
 * tips as arguments. Bus registration lasts from onCreate to onDestroy.
 */
package com.weibo.xvideo.finance.module.wallet

import android.os.Bundle
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.data.event.WithdrawResultEvent
import com.weibo.xvideo.finance.module.wallet.WithdrawResultFragment.Companion.KEY_RESULT_MONEY
import com.weibo.xvideo.finance.module.wallet.WithdrawResultFragment.Companion.KEY_RESULT_TIPS
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WithdrawActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        setTitle(getString(R.string.withdraw_title))
        // commitAllowingStateLoss lets the swap go through even after state has been saved, at the
        // cost of the change being lost if the activity is later restored.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, WithdrawFragment())
                .commitAllowingStateLoss()
        EventBusHelper.registerEvent(this)
    }

    override fun createTitleBar(): TitleBar {
        return TitleBarBuilder()
                .build(this)
    }

    override fun getPageName() = "1034"

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WithdrawResultEvent) {
        val fragment = WithdrawResultFragment()
        val bundle = Bundle()
        bundle.putInt(KEY_RESULT_MONEY, event.money)
        bundle.putStringArrayList(KEY_RESULT_TIPS, event.result.tips)
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
    }

    override fun onDestroy() {
        EventBusHelper.unregisterEvent(this)
        super.onDestroy()
    }

}
