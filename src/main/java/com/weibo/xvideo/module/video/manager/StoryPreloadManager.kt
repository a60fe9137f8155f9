/*
 * Downloads videos ahead of playback into the same file paths that VideoCacheManager checks.
 * startDownload skips URLs that are already queued or already cached, records the job in
 * downloadMap under its cache path, and enqueues it on one shared downloader. The finish callback
 * or cancel removes the entry, so the URL can be queued again. Each job writes to a .pre temporary
 * file, which is renamed to the cache path when the downloader asks the job to save.
 */
package com.weibo.xvideo.module.video.manager

import android.app.Application
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.download.ObjectDownloader
import com.weibo.cd.base.util.FileUtil

object StoryPreloadManager {

    private val downloader = ObjectDownloader(BaseApplication.instance as Application)
    private val downloadMap = LinkedHashMap<String, IDownloadable>()

    fun startDownload(url: String, wifiOnly: Boolean) {
        val downloadable = getDownloadEntity(url)
        val cachePath = VideoCacheManager.getCachePath(url)
        // The map is keyed by cache path, not by URL, so URLs that differ only in their query
        // string count as one download.
        if (downloadMap.containsKey(cachePath)) {
            return
        }
        if (VideoCacheManager.isCached(url)) {
            return
        }
        downloadMap[cachePath] = downloadable
        // The flag is set on the shared downloader at each call, so the downloader holds whatever
        // the last caller passed.
        downloader.setWifiOnly(wifiOnly)
        downloader.enqueue(downloadable, object : DownObjectJob.IDownObjectFinishListener {
            override fun onDownObjectFinished(finished: IDownloadable?, state: Int) {
                when (state) {
                    // Only states 2 and 3 release the entry, and state 3 also deletes the partial
                    // .pre file; any other state leaves the entry, which keeps later calls for
                    // this URL from queueing it.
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
