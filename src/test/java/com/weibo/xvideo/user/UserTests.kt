package com.weibo.xvideo.user

import android.app.Dialog
import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.R
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.ApiService
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the user-page tests share: a session from the app's own login calls, the server's statuses, dialogs and toasts. */
object UserTests {

    /** Logs in through the app's API calls with the code the stub server issued, and keeps the session as LoginActivity does. */
    fun login(phone: String = "13800002222") {
        ApiService.api.captcha(phone).blockingFirst()
        val info = ApiService.api.login(phone, Starts.server.lastCaptcha(phone)!!).blockingFirst().getData()!!
        LoginManager.saveLogin(info)
    }

    /** The first page of a category, as the feed gets it. */
    fun statuses(): List<Status> = ApiService.api.getStatusList("1", "-1", 10).blockingFirst().getData()!!.statuses!!

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Taps the right (confirm) button of the dialog on screen. */
    fun confirm() {
        dialog()!!.findViewById<TextView>(R.id.dialog_right_button).performClick()
    }

    fun toast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()
}
