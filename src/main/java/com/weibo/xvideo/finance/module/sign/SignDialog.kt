/*
 * Presents a seven-day sign-in calendar and lets the user claim today's sign-in coins. The
 * constructor binds the views and gives every day cell a placeholder, and onCreate renders the
 * SignInfo it was given through refreshSignInfo. Tapping the sign button passes through the login
 * gate, then calls the userSign API on an IO-to-main transformer. A successful response is turned
 * into a new SignInfo and rendered through the same refresh path, which switches the popup into
 * its success state. The popup then broadcasts a finance refresh event and closes itself after a
 * delay.
 */
package com.weibo.xvideo.finance.module.sign

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.text.HtmlCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.Spanny
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.common.FinanceApiService
import com.weibo.xvideo.finance.data.entity.SignInfo
import com.weibo.xvideo.finance.data.event.RefreshFinanceEvent
import com.weibo.xvideo.finance.view.SignItem
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.util.getFormattedString
import com.weibo.xvideo.util.getString
import kotlin.math.min

class SignDialog(activity: BaseActivity, info: SignInfo) : AppCompatDialog(activity, R.style.Dialog_Sign) {
    private val bgView: ImageView
    private val closeView: ImageView
    private val coinView: TextView
    private val descView: TextView
    private val goView: TextView
    private val buttonView: ImageView
    /**
     * The cells are kept in day order, so index 0 is day one, and refreshSignInfo writes the
     * server list into them by position.
     */
    private val dayItems = ArrayList<SignItem>()
    /**
     * This holds the currently rendered info and is replaced on each refreshSignInfo call.
     */
    private var signInfo: SignInfo? = info

    init {
        setOwnerActivity(activity)
        val view = UIHelper.inflate(activity, R.layout.dialog_sign)
        setContentView(view)
        bgView = view.findViewById(R.id.sign_bg)
        closeView = view.findViewById(R.id.sign_close)
        coinView = view.findViewById(R.id.sign_coin)
        descView = view.findViewById(R.id.sign_des)
        goView = view.findViewById(R.id.sign_go)
        buttonView = view.findViewById(R.id.sign_button)
        val signLayout = view.findViewById<View>(R.id.sign_layout)
        dayItems.add(signLayout.findViewById(R.id.sign_day1))
        dayItems.add(signLayout.findViewById(R.id.sign_day2))
        dayItems.add(signLayout.findViewById(R.id.sign_day3))
        dayItems.add(signLayout.findViewById(R.id.sign_day4))
        dayItems.add(signLayout.findViewById(R.id.sign_day5))
        dayItems.add(signLayout.findViewById(R.id.sign_day6))
        dayItems.add(signLayout.findViewById(R.id.sign_day7))
        // Each cell gets a placeholder: a label numbered from 1, a count of 0 and a true flag.
        // Cells beyond the length of a later server list keep these values.
        dayItems.forEachIndexed { index, item ->
            item.bind(getFormattedString(R.string.invite_day, index + 1), 0, true)
        }
        closeView.setOnClickListener {
            dismiss()
        }
        // Every tap runs the login gate first, and requestSign runs only when the DelayAction
        // executes.
        buttonView.setOnClickListener {
            DelayAction.create().addFactor(LoginFactor(activity, false)).setAction(object : Action {
                override fun execute() {
                    requestSign()
                }
            }).start()
        }
        goView.setOnClickListener {
            dismiss()
            ARouter.getInstance().build("/app/main").withString("tab", "bonus").navigation(activity)
        }
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first render uses the info passed to the constructor.
        refreshSignInfo(signInfo)
    }

    override fun show() {
        val context = ownerActivity ?: context
        // skip showing when the host activity is going away
        try {
            if (context is Activity) {
                if (context.isFinishing || context.isDestroyed) {
                    return
                }
            }
        } catch (e: Throwable) {
            Logger.warn(e)
        }

        super.show()
        val window = window
        if (window != null) {
            val lp = window.attributes
            lp.dimAmount = 0.8f
            window.attributes = lp
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    /**
     * This sums the coins of the first seven listed days into total and records in coin the value
     * of the last signed day among them. For example, coins 10, 20, 30 with signed true, true,
     * false give a total of 60 and a coin of 20. A null info or list leaves both at 0.
     */
    private fun refreshSignInfo(info: SignInfo?) {
        signInfo = info
        var total = 0
        var coin = 0
        signInfo?.list?.let { list ->
            val size = signInfo?.list?.size ?: 0
            // at most seven days are shown
            for ((i, day) in list.subList(0, min(7, size)).withIndex()) {
                dayItems[i].count.text = day.coin.toString()
                dayItems[i].update(day.signed)
                total += day.coin
                if (day.signed) {
                    coin = day.coin
                }
            }
        }
        // When today is already signed, the sign button is hidden, and the coin line shows the
        // success text plus the last signed day's coins, with the number enlarged and bold.
        if (signInfo?.today == true) {
            Glide.with(bgView)
                    .load(R.drawable.popup_panel_get)
                    .apply(RequestOptions().placeholder(R.drawable.popup_panel_sign))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(bgView)
            val coinSpanny = Spanny(getString(R.string.sign_success)).append(" ")
                    .appendWithSpans("+", RelativeSizeSpan(1.5f), StyleSpan(Typeface.BOLD))
                    .appendWithSpans(coin.toString(), RelativeSizeSpan(2f), StyleSpan(Typeface.BOLD))
                    .append(getString(R.string.finance_coin))
            coinView.text = coinSpanny
            buttonView.visibility = View.GONE
            coinView.visibility = View.VISIBLE
            goView.visibility = View.VISIBLE
        } else {
            // When today is not signed, only the sign button is visible, and the background is the
            // plain sign panel.
            Glide.with(bgView)
                    .load(R.drawable.popup_panel_sign)
                    .apply(RequestOptions())
                    .into(bgView)
            buttonView.visibility = View.VISIBLE
            coinView.visibility = View.GONE
            goView.visibility = View.GONE
        }
        // The total is wrapped in a font tag and parsed by HtmlCompat in legacy mode, so only the
        // number appears coloured inside the tip text.
        val coinColor = "<font color=\"#f56958\">$total</font>"
        descView.text = HtmlCompat.fromHtml(getFormattedString(R.string.sign_tip, coinColor), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    private fun requestSign() {
        // Without a network, the request is skipped and only a toast is shown.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.showResource(R.string.error_network)
        } else {
            // The button is disabled while the request runs so that repeated taps can't send more
            // sign requests; the only path that enables it again is a failure that isn't handled
            // globally.
            buttonView.setEnabled(false)
            FinanceApiService.api.userSign()
                    .compose(RxUtil.ioToMainTransformer())
                    .subscribe(HttpResultSubscriber(null, { response ->
                        response?.let {
                            // The response's signins list is wrapped in a new SignInfo with today
                            // set to true, so refreshSignInfo renders the success state. Other
                            // listeners are told through RefreshFinanceEvent, and the popup closes
                            // itself three seconds later.
                            val info = SignInfo()
                            info.today = true
                            info.list = it.signins
                            refreshSignInfo(info)
                            EventBusHelper.postEvent(RefreshFinanceEvent())
                            bgView.postDelayed({
                                dismiss()
                            }, 3000)
                        }
                    }, {
                        val errorCode = it.errorCode
                        // A duplicate sign-in shows its own toast, and the popup closes after one
                        // second. Other errors that aren't handled globally enable the button
                        // again and show a failure toast.
                        if (ErrorCode.DUPLICATE_OPERATION == errorCode) {
                            ToastUtil.showResource(R.string.sign_duplicate)
                            bgView.postDelayed({
                                dismiss()
                            }, 1000)
                        } else if (!ErrorCode.showErrorToast(errorCode)) {
                            buttonView.setEnabled(true)
                            ToastUtil.showResource(R.string.sign_failed)
                        }
                    }))
        }
    }
}
