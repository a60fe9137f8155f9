/*
 * Shows the outcome of a withdrawal: the tip lines and amount passed in its arguments, with
 * confirm and back both closing the host activity.
 */
package com.weibo.xvideo.finance.module.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.view.TipView

class WithdrawResultFragment : BaseTrackerFragment() {

    private val tipsView: TipView by bindView(R.id.tips)

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_withdraw_result, container, false)
    }

    override fun initView(view: View) {
        val result = arguments?.getStringArrayList(KEY_RESULT_TIPS)
        // Missing arguments leave money null, and the format call below turns that into 0.
        val money = arguments?.getInt(KEY_RESULT_MONEY, 0)
        tipsView.setText(result)

        var moneyView = findViewById<TextView>(R.id.money);
        // The stored int is scaled by 0.01 before formatting, so an amount of 150 is shown as 1.5
        // through the format string.
        moneyView.text = String.format(getString(R.string.withdraw_result_money), money?.times(0.01f) ?: 0f);

        var confirmView = findViewById<ImageView>(R.id.confirm)
        confirmView.throttleClick {
            mActivity.finish()
        }
    }

    /**
     * Finishes the activity instead of going back, because the result fragment replaced the
     * withdraw form without a back-stack entry.
     */
    override fun onBackPressed(): Boolean {
        mActivity.finish()
        return true;
    }

    companion object {
        const val KEY_RESULT_MONEY = "key_result_money"
        const val KEY_RESULT_TIPS = "key_result_tips"
    }
}
