/*
 * Keeps the current login in memory and as JSON in a private preferences file. saveLogin stores
 * and persists it and adds a push alias; logout removes the alias, wipes the file and memory, and
 * posts a logout event. isLoggedIn and the getters built on it read only the in-memory value, so
 * after process start reload or getLoginInfo must first load it from preferences.
 */
package com.weibo.xvideo.module.login

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.data.entity.User
import com.weibo.xvideo.module.push.PushHelper

/**
 * 登录管理
 */
object LoginManager {

    private var prefs: SharedPreferences = BaseApplication.instance.getSharedPreferences("account_prefs", Context.MODE_PRIVATE)

    private var info: LoginInfo? = null

    fun reload() {
        loadFromPrefs()
    }

    fun saveLogin(info: LoginInfo) {
        LoginManager.info = info
        saveToPrefs()
        PushHelper.addAlias2(getUid())
    }

    fun logout() {
        if (isLoggedIn()) {
            // The alias is removed before clearPrefs because getUid returns 0 once info is
            // cleared.
            PushHelper.deleteAlias2(getUid())
            clearPrefs()
            EventBusHelper.postEvent(LoginEvent("action_logout"))
        }
    }

    fun getLoginInfo(): LoginInfo? {
        if (info == null) {
            loadFromPrefs()
        }
        return info
    }

    fun isLoggedIn(): Boolean {
        // Needs a positive uid and a non-empty session id; a null user or uid counts as 0 and
        // gives false.
        return info?.user?.uid ?: 0 > 0
                && !TextUtils.isEmpty(info?.sessionId)
    }

    fun getUser(): User? {
        return if (isLoggedIn()) info!!.user else null
    }

    fun getUid(): Long {
        return if (isLoggedIn()) info!!.user?.uid ?: 0 else 0
    }

    fun getSessionId(): String? {
        return if (isLoggedIn()) info!!.sessionId else ""
    }

    fun isCurrentUser(user: User?): Boolean {
        return isLoggedIn() && (user?.equals(getUser()) ?: false)
    }

    private fun loadFromPrefs() {
        try {
            prefs.getInt("login_version", 100)
            val json = prefs.getString("login_info", "")
            if (!TextUtils.isEmpty(json)) {
                // An empty or missing entry, or a parse error caught below, leaves info as it was.
                info = JsonUtil.fromJson(json, LoginInfo::class.java)
            }
        } catch (e: Exception) {
            Logger.error("LoginManager", e)
        }
    }

    private fun saveToPrefs() {
        if (info != null) {
            prefs.edit().apply {
                putString("login_info", JsonUtil.toJson(info))
                putInt("login_version", 122)
                apply()
            }
        }
    }

    private fun clearPrefs() {
        prefs.edit().apply {
            // clear removes every key in account_prefs, not only login_info.
            clear()
            apply()
        }
        info = null
    }
}
