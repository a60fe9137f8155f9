package com.weibo.xvideo.finance

import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.module.login.LoginInfo
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.ApiService
import org.robolectric.shadows.ShadowToast

/** What the finance tests share: logging in through the stub server, the last toast's text. */
object Finances {

    class HostActivity : BaseActivity()

    /** Asks the server for an SMS code and logs in with it, as LoginActivity does; a new phone is a new user. */
    fun login(phone: String): LoginInfo {
        ApiService.api.captcha(phone).blockingFirst()
        val info = ApiService.api.login(phone, Starts.server.lastCaptcha(phone)!!).blockingFirst().getData()!!
        LoginManager.saveLogin(info)
        return info
    }

    fun toast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text)?.text?.toString()
}
