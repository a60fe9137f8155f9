/*
 * Downloads videos ahead of playback into the cache paths that VideoCacheManager gives, all
 * through one shared ObjectDownloader. Each download writes to the cache path plus ".pre" and is
 * then moved into place by saveTmp2Cache. pendingDownloads is keyed by cache path; it stops the
 * same video from starting twice and lets cancelPreload find the job.
 */
package com.weibo.xvideo.common.video

import android.app.Application
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.download.ObjectDownloader
import com.weibo.cd.base.util.FileUtil

/**
 * @Description: 全局视频预加载管理器
 */
object StoryPreloadManager {

    private val downloader = ObjectDownloader(BaseApplication.gContext as Application)
    /**
     * An entry stays here until the finish listener sees state 2 or 3, or until cancelPreload
     * removes it. While the entry is present, startPreload for that URL returns early.
     */
    private val pendingDownloads = mutableMapOf<String, IDownloadable>()

    /**
     * 开始预加载视频
     *
     * @param url 视频原始 URL
     */
    fun startPreload(url: String, finishPreload: Boolean) {
        val entity = createDownloadEntity(url)
        val cachePath = VideoCacheManager.getCachePath(url)
        
        // 检查是否已经在预加载中
        if (pendingDownloads.containsKey(cachePath)) {
            return
        }
        
        // 检查是否已缓存
        if (VideoCacheManager.isCached(url)) {
            return
        }
        
        pendingDownloads[cachePath] = entity
        // The flag is set on the shared downloader before each download, so it keeps the value
        // from the latest call.
        downloader.setFinishPreload(finishPreload)
        downloader.download(entity, object : DownObjectJob.IDownObjectFinishListener {
            override fun onDownObjectFinished(downloadable: IDownloadable, state: Int) {
                when (state) {
                    2 -> {
                        pendingDownloads.remove(cachePath)
                    }
                    // State 3 also deletes the partial temp file, and any other state keeps the
                    // entry.
                    3 -> {
                        pendingDownloads.remove(cachePath)
                        FileUtil.deleteFile(entity.tmpPath)
                    }
                }
            }
        })
    }
    
    /**
     * 取消预加载
     */
    fun cancelPreload(url: String) {
        val cachePath = VideoCacheManager.getCachePath(url)
        // For unknown or finished URLs this returns null and nothing is cancelled.
        val entity = pendingDownloads.remove(cachePath)
        entity?.let { downloader.cancel(it) }
    }

    private fun createDownloadEntity(url: String): IDownloadable = object : IDownloadable {
        override fun getDownloadUrl(): String = url
        override fun getTmpPath(): String = cachePath + ".pre"
        override fun saveTmp2Cache(): Boolean = FileUtil.moveFile(getTmpPath(), cachePath)
        override fun haveCache(): Boolean = VideoCacheManager.isCached(url)
        
        private val cachePath = VideoCacheManager.getCachePath(url)
    }
}
