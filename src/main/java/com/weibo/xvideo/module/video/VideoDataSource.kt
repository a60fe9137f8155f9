/*
 * Wraps a Status as a player data source whose URL is the cache proxy of its HD URL, or null when
 * there is no video; two sources are the same video when lids match.
 */
package com.weibo.xvideo.module.video

import com.kk.taurus.playerbase.entity.DataSource
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.video.manager.VideoCacheManager

class VideoDataSource(val status: Status,
                      val list: MutableList<Status> = mutableListOf(),
                      val cid: String = "1")
    : DataSource(status.video?.videoHdUrl?.let { VideoCacheManager.getProxyUrl(it) }) {

    init {
        setTitle(status.title)
    }

    fun isSameVideo(dataSource: VideoDataSource) = status.lid == dataSource.status.lid

}
