/*
 * A chain step that lets the chain go on when isValid sees a login, and otherwise opens
 * LoginActivity and waits for a LoginEventInner on the event bus. launchLogin stores the chain
 * callback and subscribes this object. onEvent unsubscribes, reports to the chain and shows the
 * sign dialog.
 */
package com.weibo.xvideo.module.login

import android.content.Intent
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.ChainCallback
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.api.FinanceServiceHelper
import com.weibo.xvideo.base.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * When interrupt is true, a successful login still stops the chain through onInterrupt; when
 * false, the chain continues.
 */
open class LoginFactor(private val activity: BaseActivity?, private var interrupt: Boolean = true, private var onFailed: () -> Unit = {}) : Factor {

    private var callback: ChainCallback? = null

    override fun isValid(): Boolean {
        //只有账户没有异常才不拦截
        return LoginManager.isLoggedIn()
    }

    override fun doAction(callback: ChainCallback) {
        launchLogin(callback)
    }

    fun launchLogin(callback: ChainCallback?) {
        // Without an activity, only onFailed runs and the chain callback is never called.
        if (activity == null) {
            onFailed()
            return
        }
        this.callback = callback
        EventBusHelper.registerEvent(this)
        activity?.startActivity(Intent(activity, LoginActivity::class.java))
        activity?.overridePendingTransition(R.anim.push_bottom_in, R.anim.no_anim)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEventInner) {
        EventBusHelper.unregisterEvent(this)
        if (event.success) {
            if (interrupt) {
                callback?.onInterrupt()
            } else {
                callback?.onContinue()
            }
            // activity is non-null here, since this object subscribes only after the null check in
            // launchLogin.
            FinanceServiceHelper.instanceLazy.service?.showLoginSignDialog(activity!!, LoginManager.getLoginInfo())
        } else {
            callback?.onInterrupt()
            onFailed()
        }
    }
}
