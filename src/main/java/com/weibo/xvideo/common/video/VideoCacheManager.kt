/*
 * Serves videos through a local caching HTTP proxy, so played streams are saved to disk and
 * reused. The proxy is built once, when the object is first used. If building fails, the proxy
 * stays null and getProxyUrl returns the original URL. Both the proxy and isCached name cache
 * files through buildCacheFileName, so a URL's cached file can be found without the proxy.
 */
package com.weibo.xvideo.common.video

import android.text.TextUtils

import cn.ezandroid.ezpermission.Permission

import com.danikula.videocache.HttpProxyCacheServer
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.MD5Util
import com.weibo.xvideo.util.Storage

import java.io.File

object VideoCacheManager {

    private var proxyServer: HttpProxyCacheServer? = null

    init {
        initProxyServer()
    }

    private fun initProxyServer() {
        try {
            // The cache is capped at 512 MiB and 100 files.
            proxyServer = HttpProxyCacheServer.Builder(BaseApplication.gContext)
                .maxCacheSize(512L * 1024 * 1024)
                .maxCacheFilesCount(100)
                .cacheDirectory(File(Storage.getPath(5)))
                .fileNameGenerator {
                    this@VideoCacheManager.buildCacheFileName(it)
                }
                .build()
        } catch (t: Throwable) {
            Logger.e("VideoCacheManager", t)
        }
    }

    // The cache file is named after the url without its query
    private fun buildCacheFileName(url: String): String {
        // Dropping the query makes URLs that differ only in parameters, such as a refreshed
        // Expires, share one file; a URL without '?' is hashed whole and gets no .mp4 suffix.
        return try {
            var fileName: String? = null
            if (url.contains("?")) {
                fileName = url.substringBefore("?")
            }
            if (!TextUtils.isEmpty(fileName)) {
                MD5Util.getMD5(fileName!!) + ".mp4"
            } else MD5Util.getMD5(url)
        } catch (t: Throwable) {
            Logger.e(t)
            MD5Util.getMD5(url)
        }
    }

    fun getProxyUrl(url: String): String {
        var result = url
        val proxy = proxyServer
        if (proxy != null) {
            // Without storage permission the proxy is skipped and the original URL is played
            // directly.
            val permitted = Permission(*Permission.STORAGE)
                .available(BaseApplication.gContext)
            if (permitted) {
                Logger.i("VideoCacheManager", "Source url:$url")
                result = proxy.getProxyUrl(url)
                Logger.i("VideoCacheManager", "Proxy url:$result")
            }
        }
        return result
    }

    fun getCachePath(url: String): String {
        return Storage.getPath(5) + buildCacheFileName(url)
    }

    fun isCached(videoUrl: String): Boolean {
        if (TextUtils.isEmpty(videoUrl)) {
            return false
        }

        val file = File(getCachePath(videoUrl)).also {
            if (!(it.exists() && it.isFile)) {
                return false
            }

            // Files of 100 KiB or less are deleted and treated as not cached.
            if (it.length() > 100 * 1024) {
                return true
            }

            it.delete()
        }
        return false
    }
}
