/*
 * Resolves the API base address from the "key_host" preference, falling back to the test address
 * in debug builds or the release address otherwise, and builds the API, protocol and privacy URLs
 * on it. Each getter rereads the preference on every access.
 */
package com.weibo.xvideo.module.manager

import android.text.TextUtils
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.data.constant.Build

object Host {

    val host: String
        get() = PreferenceUtil.getString("key_host", if (Build.config.debug) "http://test.api.videoapp.example/" else "https://api.videoapp.example/")
    val apiUrl: String
        get() = host + "v1/"
    val protocolUrl: String
        get() = host + "protocol.html"
    val privacyUrl: String
        get() = host + "privacy.html"
    val isReleaseHost: Boolean
        get() = "https://api.videoapp.example/" == PreferenceUtil.getString("key_host", if (Build.config.debug) "http://test.api.videoapp.example/" else "https://api.videoapp.example/")

    fun isHostUrl(url: String): Boolean {
        return !TextUtils.isEmpty(url) && (host.contains(url) || "http://test.api.videoapp.example/".contains(url)
                || "https://api.videoapp.example/".contains(url)
                || "http://dev.api.videoapp.example/".contains(url)
                || url.contains("https://api.videoapp.example/")
                || url.contains("http://test.api.videoapp.example/")
                || url.contains("http://dev.api.videoapp.example/"))
    }
}
