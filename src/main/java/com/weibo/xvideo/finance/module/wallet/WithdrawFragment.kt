/*
 * Runs a withdrawal screen. It first loads the balance, payout channels, amount options and tips
 * through FinanceApiService.moneyInfo, builds a selectable grid item for each channel and each
 * amount, and then submits the chosen amount and channel through moneyWithdraw. Item click
 * handlers write selectedPayType and selectedMoney, updateView writes balance and withdrawnToday,
 * and updateConfirmButton reads all of them to set the confirm button's state. A successful or
 * duplicate withdrawal sets withdrawnToday, after which the button stays selected but stops taking
 * clicks. withdraw can only pass its amount check after a load has succeeded, because
 * selectedMoney starts null and balance starts at zero.
 */
package com.weibo.xvideo.finance.module.wallet

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.CustomMovementMethod
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.common.FinanceApiService
import com.weibo.xvideo.finance.data.entity.WithdrawMoney
import com.weibo.xvideo.finance.data.entity.WithdrawType
import com.weibo.xvideo.finance.data.event.RefreshFinanceEvent
import com.weibo.xvideo.finance.data.event.WithdrawResultEvent
import com.weibo.xvideo.finance.data.response.WithdrawHomeResponse
import com.weibo.xvideo.finance.view.SimpleGridLayout
import com.weibo.xvideo.finance.view.TipView
import com.weibo.xvideo.module.share.QQManager

/**
 * 提现
 */

class WithdrawFragment : BaseTrackerFragment() {

    private val errorView by bindView<ErrorView>(R.id.error_view)
    private val scrollView by bindView<ScrollView>(R.id.scroll_view)
    private val payTypeLayout by bindView<SimpleGridLayout>(R.id.pay_type_layout)
    private val payMoneyLayout by bindView<SimpleGridLayout>(R.id.pay_money_layout)
    private val moneyText by bindView<TextView>(R.id.money)
    private val topMask by bindView<LinearLayout>(R.id.top_mask)
    private val tips by bindView<TipView>(R.id.tips)
    private val confirm by bindView<ImageView>(R.id.confirm)


    /**
     * Set before the withdraw request starts and cleared in both of its callbacks, so a second tap
     * while a request is in flight returns early.
     */
    private var submitting = false     //是否提现中
    /**
     * Loaded from the server response and set to true after a successful or duplicate withdrawal;
     * while true, updateConfirmButton leaves the button selected but not clickable.
     */
    private var withdrawnToday = false   //今天是否已提现过
    /**
     * Reset to 1 in updateView whenever a channel list arrives and overwritten by a channel tap;
     * it is sent as the third argument of moneyWithdraw.
     */
    private var selectedPayType = 1    //支付类型，默认微博
    /**
     * Null until data loads, which withdraw and updateConfirmButton both treat as an amount of 0.
     */
    private var selectedMoney: WithdrawMoney? = null    //提现金额
    /**
     * Compared directly with WithdrawMoney.money in withdraw and updateConfirmButton, so both
     * values must use the same unit.
     */
    private var balance = 0    //余额，单位是分


    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_withdraw, container, false)
    }

    /**
     * The error view retries only when it is in the error state, so taps while it is loading or
     * hidden do nothing.
     */
    override fun initView(view: View) {

        confirm.throttleClick {
            withdraw()
        }

        errorView.withGreyProgress().throttleClick {
            // 1: 错误状态
            if (ErrorView.STATE_ERROR == errorView.state) {
                requestInfo()
            }
        }
        requestInfo()
    }

    /**
     * Fetches on the IO thread and delivers on the main thread. A null body and a failure both
     * leave the error view in the error state so the user can tap to retry. The generic retry
     * toast appears only when ErrorCode.showErrorToast has not already shown a code-specific
     * message. With no network, no request is made.
     */
    private fun requestInfo() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            errorView.state = ErrorView.STATE_LOADING
            FinanceApiService.api.moneyInfo()
                    .compose(RxUtil.ioToMainTransformer())
                    .subscribe(HttpResultSubscriber(this, { response ->
                        if (response != null) {
                            errorView.state = ErrorView.STATE_HIDE
                            // Stored before updateView runs, so that the updateConfirmButton calls
                            // inside updateView compare the selection against the new balance.
                            balance = response.balance
                            updateView(response)
                        } else {
                            errorView.state = ErrorView.STATE_ERROR
                            ToastUtil.showResource(R.string.error_retry)
                        }

                    }, { error ->
                        errorView.state = ErrorView.STATE_ERROR
                        if (!ErrorCode.showErrorToast(error.errorCode)) {
                            ToastUtil.showResource(R.string.error_retry)
                        }
                    }))

        } else {
            ToastUtil.showResource(R.string.error_network)
            errorView.state = ErrorView.STATE_ERROR
        }
    }

    /**
     * 显示数据
     */
    private fun updateView(response: WithdrawHomeResponse) {
        topMask.visibility = View.VISIBLE
        scrollView.visibility = View.VISIBLE

        moneyText.text = getString(R.string.withdraw_title_money, NumberUtil.number(response.balance * 0.01F, 2))

        if (null != response.types && response.types?.isNotEmpty() == true) {
            // Must be reset before the items are created, because TypeItem.bindType reads it to
            // mark the selected channel.
            selectedPayType = 1
            payTypeLayout.removeAllViews()
            response.types?.forEach { type ->
                TypeItem().apply {
                    bindType(type)
                    imageView.throttleClick {
                        selectedPayType = type.type
                        payTypeLayout.selectView(this)
                    }
                }.also {
                    payTypeLayout.addView(it.imageView)
                }
            }
        }

        if (null != response.moneyList && response.moneyList?.isNotEmpty() == true) {
            // Set before the items are bound, so MoneyItem.bindMoney marks the first option as
            // selected by equality.
            selectedMoney = response.moneyList!![0]
            updateConfirmButton()

            payMoneyLayout.removeAllViews()
            response.moneyList?.forEach { money ->
                MoneyItem().apply {
                    bindMoney(money)
                    this.root.throttleClick {
                        selectedMoney = money
                        updateConfirmButton()
                        payMoneyLayout.selectView(this)
                    }
                }.also {
                    payMoneyLayout.addView(it.root)
                }
            }
        }

        tips.setText(response.tips)

        // Applied just before the final updateConfirmButton call, so the button reflects both the
        // new selection and today's status.
        withdrawnToday = response.withdrawnToday
        confirm.visibility = View.VISIBLE
        updateConfirmButton()
    }

    /**
     * 提现
     */
    private fun withdraw() {
        if (submitting) {
            return
        }

        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.showResource(R.string.error_network)
            return
        }

        val money = selectedMoney?.money ?: 0
        val key = selectedMoney?.key ?: 0
        if (money <= 0 || money > balance) {
            return
        }
        submitting = true
        confirm.isEnabled = false

        FinanceApiService.api.moneyWithdraw(key, money, selectedPayType)
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(HttpResultSubscriber(null, { response ->
                    submitting = false
                    withdrawnToday = true
                    updateConfirmButton()

                    // Posts the result with the amount that was sent, then a separate
                    // RefreshFinanceEvent for any listeners.
                    EventBusHelper.postEvent(WithdrawResultEvent(response!!, money))
                    EventBusHelper.postEvent(RefreshFinanceEvent())
                }, { error ->
                    submitting = false
                    when (error.errorCode) {
                        ErrorCode.NO_PERMISSION -> {
                            showForbiddenDialog()
                            updateConfirmButton()
                        }
                        ErrorCode.NO_QUOTA -> {
                            ToastUtil.showResource(R.string.error_withdraw_no_quota)
                            updateConfirmButton()
                        }
                        // A duplicate response is treated like a completed withdrawal for today
                        // and locks the button the same way success does.
                        ErrorCode.DUPLICATE_OPERATION -> {
                            ToastUtil.showResource(R.string.error_had_withdraw)
                            withdrawnToday = true
                            updateConfirmButton()
                        }
                        else -> {
                            updateConfirmButton()
                            if (!ErrorCode.showErrorToast(error.errorCode)) {
                                ToastUtil.showResource(R.string.error_withdraw)
                            }
                        }
                    }
                }))

    }

    /**
     * When today's withdrawal is done, the button is enabled and selected but not clickable, so it
     * shows its selected state while ignoring taps. Otherwise it is enabled only when the selected
     * amount fits the balance; with no selection the amount counts as 0, so the button is enabled.
     */
    private fun updateConfirmButton() {
        if (withdrawnToday) {
            confirm.isEnabled = true
            confirm.isSelected = true
            confirm.isClickable = false
        } else {
            confirm.isEnabled = (selectedMoney?.money ?: 0) <= balance
        }
    }

    /**
     * 显示不能提现的提示框
     */
    private fun showForbiddenDialog() {
        val view = UIHelper.inflate(mActivity, R.layout.dialog_withdraw_forbidden)
        val tips = view.findViewById<TextView>(R.id.tip2)
        val spannableString = SpannableString(getString(R.string.withdraw_contact))
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.common_color)),
                5, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(object : ClickableSpan() {
            override
            fun onClick(view: View) {
                if (!QQManager.openQqScanner(mActivity, "QQ_GROUP_KEY_PLACEHOLDER")) {
                    ToastUtil.showResource(R.string.no_qq_app)
                }
            }
        }, 5, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tips.text = spannableString
        // Without a movement method, the ClickableSpan would not receive taps.
        tips.movementMethod = CustomMovementMethod.getInstance()
        SimpleAlertDialog.createBuilder(mActivity)
                .setCustomView(view)
                .setRightButton(R.string.ok)
                .create().show()
    }

    /**
     * 提现方式
     */
    inner class TypeItem {
        val imageView = UIHelper.inflate(context, R.layout.item_withdraw_type) as ImageView

        /**
         * The server's enable flag is applied first and then replaced by type: type 1 is enabled,
         * types 2 and 3 are disabled. Any other type keeps the server flag and gets image resource
         * 0.
         */
        fun bindType(model: WithdrawType) {
            imageView.isEnabled = model.enable
            imageView.isSelected = (selectedPayType == model.type)

            // 1: 微博, 2: 微信, 3: 支付宝
            val image = when (model.type) {
                1 -> {
                    imageView.isEnabled = true
                    R.drawable.wirhdrawal_btn_weibo
                }
                2 -> {
                    imageView.isEnabled = false
                    R.drawable.wirhdrawal_btn_wechat
                }
                3 -> {
                    imageView.isEnabled = false
                    R.drawable.wirhdrawal_btn_zhiufbao
                }
                else -> 0
            }
            imageView.setImageResource(image)
        }
    }

    /**
     * 提现金额
     */
    inner class MoneyItem {
        val root = UIHelper.inflate(context, R.layout.item_withdraw_money)
        private var moneyText: TextView = root.findViewById(R.id.money)
        private var tagText: TextView = root.findViewById(R.id.tag)

        fun bindMoney(model: WithdrawMoney) {
            root.isSelected = (selectedMoney == model)
            // Chooses 0 for amounts that are a multiple of 100 and 2 otherwise, and passes that
            // with the amount divided by 100 to NumberUtil.number. For example, 1000 gives 10 with
            // 0, and 1050 gives 10.5 with 2.
            val type = if (model.money % 100 == 0) {
                0
            } else {
                2
            }
            moneyText.text = String.format(getString(R.string.withdraw_item_money), NumberUtil.number(model.money / 100f, type))
            // An empty or null tag is set to GONE so it takes no space in the item.
            if (!model.tag.isNullOrEmpty()) {
                tagText.visibility = View.VISIBLE
                tagText.text = model.tag
            } else {
                tagText.visibility = View.GONE
            }
        }
    }
}
