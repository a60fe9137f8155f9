/*
 * Turns app deep links whose string begins with "ssvideo" into ARouter navigations. Both
 * openScheme overloads check that prefix, parse the string as a Uri and pass the host and a
 * parameter map to dispatchScheme. The first overload builds the map from the Uri's own query. The
 * second takes the map from the caller and ignores any query in the string. The Boolean result
 * reports whether a route was chosen and its required parameters were present, not whether the
 * target screen opened.
 */
package com.weibo.xvideo.common.router

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.common.net.HttpParam
import com.weibo.xvideo.util.urlDecode

object Scheme {

    fun isSsScheme(scheme: String?): Boolean {
        // A null scheme yields false, and the prefix match is case-sensitive.
        return scheme?.startsWith("ssvideo") ?: false
    }

    fun isMainOrStartScheme(scheme: String?): Boolean {
        return if (!isSsScheme(scheme)) {
            false
        } else {
            val uri = Uri.parse(scheme)
            uri.host == "main" || uri.host == "start"
        }
    }

    fun openScheme(scheme: String?, context: Context): Boolean {
        return if (!isSsScheme(scheme)) {
            false
        } else {
            val uri = Uri.parse(scheme)
            val param = HttpParam()
            uri.queryParameterNames?.asSequence()?.filterNotNull()?.forEach {
                // A query name without a value is stored as an empty string rather than dropped.
                param.put(it, uri.getQueryParameter(it) ?: "")
            }
            dispatchScheme(uri, param, context)
        }
    }

    fun openScheme(scheme: String?, param: Map<String, String>, context: Context): Boolean {
        return if (!isSsScheme(scheme)) {
            false
        } else {
            val uri = Uri.parse(scheme)
            dispatchScheme(uri, param, context)
        }
    }

    private fun dispatchScheme(uri: Uri, param: Map<String, String>, context: Context): Boolean {
        return when (uri.host) {
            // 启动页
            "start" -> {
                // Splash opens only when the application reports no activities, yet the link still
                // counts as handled when the app is already running.
                if (!BaseApplication.instance.hasActivities()) {
                    ARouter.getInstance().build("/app/splash").navigation(context)
                }
                true
            }
            // 主页
            "main" -> {
                // tab is null when the link has no tab parameter and is passed through as is.
                val tab = param["tab"]
                ARouter.getInstance().build("/app/main")
                        .withString("tab", tab).navigation(context)
                true
            }
            // 内置浏览器
            "h5" -> {
                val url = param["url"]
                val title = param["title"]
                // A missing or empty url rejects the link with false.
                if (TextUtils.isEmpty(url)) {
                    false
                } else {
                    ARouter.getInstance().build("/app/web")
                            .withString("title", title).withString("url", url).navigation(context)
                    true
                }
            }
            "user" -> {
                val uid = NumberUtil.parseLong(param["uid"])
                // A uid that parses to zero or less rejects the link.
                if (uid <= 0) {
                    false
                } else {
                    ARouter.getInstance().build("/user/guest").withLong("uid", uid).navigation(context)
                    true
                }
            }
            "status" -> {
                // type passes 2 to parseInt as its second argument. cid becomes "1" only when the
                // key is absent, so an empty cid stays empty.
                ARouter.getInstance().build("/video/detail")
                        .withLong("lid", NumberUtil.parseLong(param["lid"])).withString("sid", param["sid"] ?: "")
                        .withInt("type", NumberUtil.parseInt(param["type"], 2))
                        .withString("cid", if (param.containsKey("cid")) param["cid"] else "1")
                        .navigation(context)
                true
            }
            "invite" -> {
                ARouter.getInstance().build("/finance/invite").navigation(context)
                true
            }
            "invitecode" -> {
                ARouter.getInstance().build("/finance/fill_invitation")
                        .withInt("coin", NumberUtil.parseInt(param["coin"])).navigation(context)
                true
            }
            "instructions" -> {
                ARouter.getInstance().build("/finance/instruction").navigation(context)
                true
            }
            else -> {
                false
            }
        }
    }
}
