/*
 * Holds one status's progress counters for VideoProgressReceiver's map; hashCode comes from
 * statusId alone.
 */
package com.weibo.xvideo.module.video.receiver

import com.weibo.xvideo.data.entity.Status
import java.io.Serializable

class VideoProgressState : Serializable {
    var statusId = 0L
    var accumulatedTime = 0
    var watchedTime = 0
    var lastPosition = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Status) {
            return false
        }
        return statusId == other.lid
    }

    override fun hashCode(): Int {
        return statusId.hashCode()
    }
}
