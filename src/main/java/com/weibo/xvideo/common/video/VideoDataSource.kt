/*
 * Wraps a Status as a player data source whose URL goes through the cache proxy; status.video.url
 * must be non-null, or construction throws.
 */
package com.weibo.xvideo.common.video

import com.kk.taurus.playerbase.entity.DataSource
import com.weibo.xvideo.data.entity.Status

class VideoDataSource(
    val status: Status,
    val list: List<Status> = mutableListOf(),
    val cid: String = "1"
): DataSource(VideoCacheManager.getProxyUrl(status.video?.url!!)) {

    init {
        setTitle(status.title)
    }

    fun dataEquals(dataSource: VideoDataSource): Boolean {
        return status.lid == dataSource.status.lid
    }
}
