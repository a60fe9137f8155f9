/*
 * Decides when to show the sign-in dialogs, at most once per calendar day each, by storing the
 * last shown date as a yyyy-MM-dd string in preferences under one key per dialog. The two login
 * dialogs check only the stored date, while checkSign first asks the server for sign info and
 * shows SignDialog only when today is not yet signed. The object registers itself on the event bus
 * when first used, so that a logout resets the logged-in records.
 */
package com.weibo.xvideo.finance.module.sign

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.common.net.Timestamp
import com.weibo.xvideo.finance.common.FinanceApiService
import com.weibo.xvideo.finance.data.entity.SignInfo
import com.weibo.xvideo.module.login.LoginEvent
import com.weibo.xvideo.module.login.LoginInfo
import org.greenrobot.eventbus.Subscribe

object SignHelper {

    private const val KEY_PREF_UNLOGIN_SIGN_TIME = "show_unlogin_sign_time"
    private const val KEY_PREF_LOGIN_SIGN_TIME = "show_login_sign_time"
    private const val KEY_PREF_SIGN_DIALOG = "show_sign_dialog"

    /**
     * Runs once, on first access to the object, so logout events arrive only after some member
     * here has been used.
     */
    init {
        EventBusHelper.registerEvent(this)
    }

    fun showUnloginSignDialog(activity: BaseActivity) {
        val time = DateUtil.formatDate("yyyy-MM-dd", Timestamp.getCurrentTime())
        // A match means this dialog already showed today; the date is written before show is
        // called, so a dialog that fails to appear still counts for the day.
        if (time == PreferenceUtil.getString(KEY_PREF_UNLOGIN_SIGN_TIME)) {
            return
        }
        PreferenceUtil.putString(KEY_PREF_UNLOGIN_SIGN_TIME, time)
        LoginSignDialog(activity).show()
    }

    fun showLoginSignDialog(activity: BaseActivity, info: LoginInfo) {
        // Only newbie accounts get this dialog; a null isNewbie counts as not newbie.
        if (info.isNewbie == true) {
            val time = DateUtil.formatDate("yyyy-MM-dd", Timestamp.getCurrentTime())
            if (time == PreferenceUtil.getString(KEY_PREF_LOGIN_SIGN_TIME)) {
                return
            }
            PreferenceUtil.putString(KEY_PREF_LOGIN_SIGN_TIME, time)
            LoginSignDialog(activity, info).show()
        }
    }

    fun checkSign(activity: BaseActivity) {
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            return
        }
        FinanceApiService.api.signList()
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<SignInfo>(null, { signInfo ->
                    if (signInfo != null && !signInfo.today) {
                        // Reached only when the server says today is not signed; the daily check
                        // runs after the request, so the request is still sent on days the dialog
                        // already showed.
                        val time = DateUtil.formatDate("yyyy-MM-dd", Timestamp.getCurrentTime())
                        if (time == PreferenceUtil.getString(KEY_PREF_SIGN_DIALOG)) {
                            return@HttpResultSubscriber
                        }
                        PreferenceUtil.putString(KEY_PREF_SIGN_DIALOG, time)
                        val dialog = SignDialog(activity, signInfo)
                        dialog.show()
                    }
                }, {

                }))
    }

    fun clearSignRecords() {
        PreferenceUtil.putString(KEY_PREF_UNLOGIN_SIGN_TIME, "")
        PreferenceUtil.putString(KEY_PREF_LOGIN_SIGN_TIME, "")
        PreferenceUtil.putString(KEY_PREF_SIGN_DIALOG, "")
    }

    @Subscribe
    fun onEvent(event: LoginEvent) {
        // Logout resets the logged-in and sign-list records but keeps the not-logged-in one, so
        // the next account can see its dialogs again the same day.
        if ("action_logout" == event.action) {
            PreferenceUtil.putString(KEY_PREF_LOGIN_SIGN_TIME, "")
            PreferenceUtil.putString(KEY_PREF_SIGN_DIALOG, "")
        }
    }

}
