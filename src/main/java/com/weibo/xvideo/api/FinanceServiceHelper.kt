/*
 * Reaches IFinanceService through ARouter. service is null while no provider is registered at
 * /finance/service, so every caller goes through a safe call.
 */
package com.weibo.xvideo.api

import com.alibaba.android.arouter.launcher.ARouter

class FinanceServiceHelper private constructor() {

    val service: IFinanceService?
        get() = ARouter.getInstance().build("/finance/service").navigation() as? IFinanceService

    companion object {
        val instanceLazy by lazy { FinanceServiceHelper() }
    }
}
