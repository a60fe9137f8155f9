/*
 * Prefetches videos in the background into the cache path that VideoCacheManager gives each URL,
 * through one shared ObjectDownloader. Tasks in flight are tracked by cache path, so a URL is
 * skipped while its download runs or once it is cached. The download callback drops the entry on
 * status 2 or 3, and cancelPreload drops it and cancels the task. Each entity downloads to the
 * cache path plus ".pre" and offers a move of that file into place.
 */
package com.weibo.xvideo.common.video

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.download.ObjectDownloader
import com.weibo.cd.base.util.FileUtil

object VideoPreloadManager {

    private val downloader = ObjectDownloader(BaseApplication.gContext, 3)
    /**
     * Keyed by cache path, with an entry kept only from the start of a download until status 2,
     * status 3 or cancelPreload.
     */
    private val downloadingTasks = mutableMapOf<String, IDownloadable>()

    fun preload(url: String) {
        val entity = createDownloadEntity(url)
        val path = VideoCacheManager.getCachePath(url)
        // Checked before isCached so that a URL already downloading is not queued a second time.
        if (downloadingTasks.containsKey(path)) {
            return
        }
        if (VideoCacheManager.isCached(url)) {
            return
        }
        downloadingTasks[path] = entity
        // Unpauses the shared downloader before each new task.
        downloader.setPaused(false)
        downloader.download(entity) { _, status ->
            when (status) {
                2 -> downloadingTasks.remove(path)
                // status 3 also drops the partial temp file
                3 -> {
                    downloadingTasks.remove(path)
                    FileUtil.deleteFile(entity.tmpPath)
                }
            }
        }
    }

    fun cancelPreload(url: String) {
        val path = VideoCacheManager.getCachePath(url)
        // Returns quietly when no download for this URL is tracked.
        val task = downloadingTasks.remove(path) ?: return
        downloader.cancel(task)
    }

    private fun createDownloadEntity(url: String): IDownloadable {
        val path = VideoCacheManager.getCachePath(url)
        return object : IDownloadable {
            override fun getDownloadUrl(): String {
                return url
            }

            override fun getTmpPath(): String {
                return "$path.pre"
            }

            override fun saveTmp2Cache(): Boolean {
                return FileUtil.moveFile(tmpPath, path)
            }

            override fun haveCache(): Boolean {
                return VideoCacheManager.isCached(url)
            }
        }
    }

}
