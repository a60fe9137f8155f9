/*
 * Registers under the router path /finance/service and implements IFinanceService by forwarding
 * each call straight to SignHelper, keeping no state of its own.
 */
package com.weibo.xvideo.finance.impl

import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.api.IFinanceService
import com.weibo.xvideo.finance.module.sign.SignHelper
import com.weibo.xvideo.module.login.LoginInfo

@Route(path = "/finance/service")
class FinanceServiceImpl : IFinanceService {
    override fun showUnloginSignDialog(activity: BaseActivity) {
        SignHelper.showUnloginSignDialog(activity)
    }

    override fun showLoginSignDialog(activity: BaseActivity, info: LoginInfo?) {
        // A null info drops the call, so no logged-in sign dialog is shown without login info.
        info?.apply {
            SignHelper.showLoginSignDialog(activity, this)
        }
    }

    override fun checkSign(activity: BaseActivity) {
        SignHelper.checkSign(activity)
    }

    /**
     * Delegates to SignHelper.clearSignRecords, so this is the service-level way to wipe sign
     * records.
     */
    override fun clear() {
        SignHelper.clearSignRecords()
    }
}
