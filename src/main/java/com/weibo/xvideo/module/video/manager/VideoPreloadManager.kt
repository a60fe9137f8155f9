/*
 * Preloads videos into VideoCacheManager's cache paths in the same way as StoryPreloadManager. It
 * uses its own downloader, built with 3 as the second argument, and always allows non-Wi-Fi
 * networks. downloadMap holds one entry per cache path from enqueue until the finish callback
 * reports state 2 or 3, or until cancel removes it. While the entry is present, it blocks
 * duplicate requests.
 */
package com.weibo.xvideo.module.video.manager

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.download.ObjectDownloader
import com.weibo.cd.base.util.FileUtil

object VideoPreloadManager {

    private val downloader = ObjectDownloader(BaseApplication.instance, 3)
    private val downloadMap = LinkedHashMap<String, IDownloadable>()

    fun startDownload(url: String) {
        val downloadable = getDownloadEntity(url)
        val cachePath = VideoCacheManager.getCachePath(url)
        if (downloadMap.containsKey(cachePath)) {
            return
        }
        // isCached can delete an undersized file here, so a leftover small file is removed and
        // downloaded again.
        if (VideoCacheManager.isCached(url)) {
            return
        }
        downloadMap[cachePath] = downloadable
        downloader.setWifiOnly(false)
        downloader.enqueue(downloadable, object : DownObjectJob.IDownObjectFinishListener {
            override fun onDownObjectFinished(finished: IDownloadable?, state: Int) {
                when (state) {
                    2 -> {
                        downloadMap.remove(cachePath)
                    }
                    3 -> {
                        downloadMap.remove(cachePath)
                        FileUtil.deleteFile(downloadable.tmpPath)
                    }
                }
            }
        })
    }

    fun cancel(url: String) {
        val cachePath = VideoCacheManager.getCachePath(url)
        // The entry is removed before the job is cancelled, so the URL can be queued again at
        // once; an unknown URL does nothing.
        val downloadable = downloadMap.remove(cachePath)
        if (downloadable != null) {
            downloader.cancel(downloadable)
        }
    }

    private fun getDownloadEntity(url: String): IDownloadable {
        return object : IDownloadable {

            private val cachePath = VideoCacheManager.getCachePath(url)

            override fun getDownloadUrl(): String {
                return url
            }

            override fun getTmpPath(): String {
                // Downloads go to a .pre file beside the cache path, so a partial download is kept
                // apart from the path that isCached and the proxy read; saveTmp2Cache moves the
                // file there by renaming it.
                return cachePath + ".pre"
            }

            override fun saveTmp2Cache(): Boolean {
                return FileUtil.renameFile(tmpPath, cachePath)
            }

            override fun haveCache(): Boolean {
                return VideoCacheManager.isCached(url)
            }
        }
    }
}
