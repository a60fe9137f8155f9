/*
 * Shows a sign-in reward popup in one of two states, chosen by whether a LoginInfo is passed in.
 * With no info, only the background image is shown, and tapping it sends the user through the
 * login gate before the popup closes. With info, it fills in the rate text and the new-user coin
 * amount, and offers a button that opens the main screen on the bonus tab. The views are bound
 * once in init, the state is applied in onCreate, and show and dismiss are wrapped to tolerate a
 * host activity that is going away.
 */
package com.weibo.xvideo.finance.module.sign

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.Spanny
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginInfo
import com.weibo.xvideo.util.getFormattedString
import com.weibo.xvideo.util.getString

/**
 * A null loginInfo selects the logged-out layout, and a non-null one selects the reward layout,
 * both in onCreate and in the background click handler.
 */
class LoginSignDialog(activity: BaseActivity, val loginInfo: LoginInfo? = null) : Dialog(activity, R.style.Dialog_Sign) {
    private val bgView: ImageView
    private val descView: TextView
    private val tipView: TextView
    private val coinView: TextView
    private val goView: TextView
    private val buttonView: TextView

    init {
        setOwnerActivity(activity)
        setContentView(R.layout.dialog_login_sign)
        val view = findViewById<View>(android.R.id.content)
        bgView = view.findViewById(R.id.sign_bg)
        descView = view.findViewById(R.id.sign_des)
        tipView = view.findViewById(R.id.sign_tip)
        coinView = view.findViewById(R.id.sign_coin)
        goView = view.findViewById(R.id.sign_go)
        buttonView = view.findViewById(R.id.sign_button)
        // The tap does something only in the logged-out state: it queues a LoginFactor on a
        // DelayAction, and the dialog is dismissed only when that action finally executes.
        bgView.throttleClick {
            if (loginInfo == null) {
                DelayAction.create().addFactor(LoginFactor(activity, false)).setAction(object : Action {
                    override fun execute() {
                        dismiss()
                    }
                }).start()
            }
        }
        buttonView.setOnClickListener {
            dismiss()
        }
        goView.setOnClickListener {
            dismiss()
            ARouter.getInstance().build("/app/main").withString("tab", "bonus").navigation(activity)
        }
        // The popup can't be closed by back or by an outside tap, so it closes only through its
        // own buttons or the login path.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (loginInfo != null) {
            // Missing rate values become 0, and rateMoney is scaled by 0.01, so a rateMoney of 250
            // shows as 2.5.
            descView.text = getFormattedString(R.string.sign_rate, loginInfo.rateCoin ?: 0, (loginInfo.rateMoney ?: 0) * 0.01f)
            val coinSpanny = Spanny().appendWithSpans("+", RelativeSizeSpan(1.5f), StyleSpan(Typeface.BOLD))
            coinView.text = coinSpanny.appendWithSpans(loginInfo.newbieCoin.toString(), RelativeSizeSpan(2f), StyleSpan(Typeface.BOLD)).append(getString(R.string.finance_coin))
            descView.visibility = View.VISIBLE
            tipView.visibility = View.VISIBLE
            coinView.visibility = View.VISIBLE
            goView.visibility = View.VISIBLE
            // The opened image is loaded with a cross-fade, and popup_red_novice is passed to the
            // request options.
            Glide.with(bgView)
                    .load(R.drawable.popup_red_open)
                    .apply(RequestOptions().placeholder(R.drawable.popup_red_novice))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(bgView)
        } else {
            descView.visibility = View.GONE
            tipView.visibility = View.GONE
            coinView.visibility = View.GONE
            goView.visibility = View.GONE
            Glide.with(bgView)
                    .load(R.drawable.popup_red_novice)
                    .into(bgView)
        }
    }

    override fun show() {
        val context = ownerActivity ?: context
        // skip showing when the host activity is going away
        try {
            if (context is Activity) {
                // Showing a dialog on a finishing or destroyed activity is avoided here; if the
                // check itself throws, the exception is logged and the dialog is shown anyway.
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
            // The dim level is written back to the window attributes after super.show, and it is
            // applied only when a window exists.
            lp.dimAmount = 0.8f
            window.attributes = lp
        }
    }

    override fun dismiss() {
        // Anything thrown while dismissing is logged and not propagated to the caller.
        try {
            super.dismiss()
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }
}
