/*
 * Wraps a video cache proxy server together with the file naming it uses. The server is built once
 * in the object's initializer. If building throws, the error is logged, proxyServer stays null and
 * getProxyUrl returns URLs unchanged. getCachePath and isCached let the preload managers compute
 * and check file names made by the same buildFileName, in the directory from Storage.getDir(5),
 * that the proxy is given.
 */
package com.weibo.xvideo.module.video.manager

import android.text.TextUtils
import cn.ezandroid.ezpermission.Permission
import com.danikula.videocache.HttpProxyCacheServer
import com.danikula.videocache.file.FileNameGenerator
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.MD5Util
import com.weibo.xvideo.util.Storage
import java.io.File

object VideoCacheManager {

    private var proxyServer: HttpProxyCacheServer? = null

    init {
        createServer()
    }

    private fun createServer() {
        try {
            // Limits are 512 * 1024 * 1024 = 536,870,912 bytes and at most 100 files in the cache
            // directory.
            proxyServer = HttpProxyCacheServer.Builder(BaseApplication.instance)
                    .maxCacheSize(512 * 1024 * 1024L)
                    .maxCacheFilesCount(100)
                    .cacheDirectory(File(Storage.getDir(5)))
                    .fileNameGenerator(FileNameGenerator { url -> buildFileName(url) })
                    .build()
        } catch (e: Throwable) {
            Logger.error("VideoCacheManager", e)
        }
    }

    fun getProxyUrl(url: String): String {
        var videoUrl = url
        val proxy = proxyServer
        // The proxy URL is used only when the permissions in Permission.STORAGE are granted; otherwise
        // playback goes straight to the source.
        if (proxy != null && Permission(*Permission.STORAGE).available(BaseApplication.instance)) {
            Logger.debug("VideoCacheManager", "Source url:$videoUrl")
            videoUrl = proxy.getProxyUrl(url)
            Logger.debug("VideoCacheManager", "Proxy url:$videoUrl")
        }
        return videoUrl
    }

    fun getCachePath(url: String): String {
        return Storage.getDir(5) + buildFileName(url)
    }

    fun isCached(videoUrl: String): Boolean {
        if (TextUtils.isEmpty(videoUrl)) {
            return false
        }
        val file = File(getCachePath(videoUrl))
        if (!file.exists() || !file.isFile) {
            return false
        }
        // files of 100 KB or less count as incomplete and are removed
        return if (file.length() > 100 * 1024) {
            true
        } else {
            // Checking a small file deletes it, so a file of exactly 102,400 bytes is removed and
            // reported as not cached.
            file.delete()
            false
        }
    }

    private fun buildFileName(url: String): String {
        try {
            if (url.contains("?")) {
                val subUrl = url.substringBefore("?")
                if (!TextUtils.isEmpty(subUrl)) {
                    return MD5Util.getMD5(subUrl) + ".mp4"
                }
            }
        } catch (e: Throwable) {
            Logger.error(e)
        }
        return MD5Util.getMD5(url)
    }
}
