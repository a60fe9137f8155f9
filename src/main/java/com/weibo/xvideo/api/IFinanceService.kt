/*
 * The finance module's service as the rest of the app sees it: an ARouter provider registered at
 * /finance/service (FinanceServiceImpl), so callers outside finance never name its classes.
 */
package com.weibo.xvideo.api

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.module.login.LoginInfo

interface IFinanceService : IProvider {

    override fun init(context: Context?) {
    }

    fun showUnloginSignDialog(activity: BaseActivity)

    fun showLoginSignDialog(activity: BaseActivity, info: LoginInfo?)

    fun checkSign(activity: BaseActivity)

    fun clear()
}
