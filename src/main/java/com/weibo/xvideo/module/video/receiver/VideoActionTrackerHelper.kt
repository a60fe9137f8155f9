/*
 * Sends playback analytics events through ActionTracker and a play report through ActionReporter
 * for each video, keyed by status.lid. Two process-wide maps hold per-video flags that
 * markAutoPlayOff and markAutoPlayNext set. The matching track call reads each flag once and then
 * removes it, so a mark must come before that call and affects only the next one. Without a flag,
 * the events carry defaults: "1" for isautoplay and "no" for auto_play_next.
 */
package com.weibo.xvideo.module.video.receiver

import android.content.Context
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.common.report.ActionReporter
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.login.LoginManager
import kotlin.math.abs

/**
 * 播放动作追踪辅助类 - 管理播放相关的 ActionReporter 和 ActionTracker 调用
 */
object VideoActionTrackerHelper {

    private val isAutoPlayFlags = mutableMapOf<Long, String>()
    private val autoPlayNextFlags = mutableMapOf<Long, String>()

    /**
     * Any network that is not Wi-Fi is reported as "4G". The two private helpers differ only in
     * their event code.
     */
    private fun reportPlayStart(context: Context, cid: String, source: String) {
        ActionTracker.trackEvent("1030", "105", mapOf(
            "play_net" to if (NetworkUtil.isWifi(context)) "wifi" else "4G",
            "cid" to cid,
            "source" to source
        ))
    }

    private fun reportPlayProgress(context: Context, cid: String, source: String) {
        ActionTracker.trackEvent("1030", "104", mapOf(
            "play_net" to if (NetworkUtil.isWifi(context)) "wifi" else "4G",
            "cid" to cid,
            "source" to source
        ))
    }

    fun trackAutoPlayNext(context: Context, cid: String, status: Status) {
        ActionTracker.trackEvent("1030", "103", mapOf(
            "play_net" to if (NetworkUtil.isWifi(context)) "wifi" else "4G",
            "cid" to cid,
            "source" to (status.source ?: ""),
            "auto_play_next" to (autoPlayNextFlags[status.lid] ?: "no")
        ))
        // Because the flag is removed, a later call for the same lid reports "no" unless
        // markAutoPlayNext runs again.
        autoPlayNextFlags.remove(status.lid)
    }

    fun trackPlayFinish(context: Context, status: Status?, cid: String) {
        if (status == null) return
        // Progress and duration are compared in milliseconds, so the video's duration in seconds
        // is multiplied by 1000.
        var progress = VideoProgressReceiver.getWatchedTime(status.lid)
        val duration = status.video!!.duration * 1000
        val source = status.source ?: ""

        if (progress > 3000) {
            reportPlayProgress(context, cid, source)
        }
        // Ending within one second of the duration counts as finished, and progress snaps to the
        // duration. For example, a 15 s video (15000 ms) watched for 14400 ms reports 15000.
        // Progress past the duration, such as 16200, sends the same event but keeps its own value.
        if (abs(duration - progress) < 1000) {
            reportPlayStart(context, cid, source).also { progress = duration }
        } else if (progress > duration) {
            reportPlayStart(context, cid, source)
        }

        val data = mapOf(
            "play_time" to NumberUtil.number(progress.toFloat() / 1000, 3).toString(),
            "cid" to cid,
            "play_net" to if (NetworkUtil.isWifi(context)) "wifi" else "4G",
            "user_id" to if (LoginManager.isLoggedIn()) LoginManager.getUid().toString() else AppUtil.getDeviceId(),
            "authorid" to status.user.uid.toString(),
            "mid" to status.lid.toString(),
            "objectid" to status.sid,
            "object_duration" to NumberUtil.number(duration.toFloat() / 1000, 3).toString(),
            "mute" to if (mute) "1" else "0",
            "isautoplay" to (isAutoPlayFlags[status.lid] ?: "1"),
            "source" to source
        )
        isAutoPlayFlags.remove(status.lid)
        Logger.debug("VideoActionTracker", data.toString())
        ActionTracker.trackEvent("1030", "106", data)

        // Values from 501 to 999 ms become 1000, so after dividing by 1000 a sub-second view
        // reports 1 second instead of 0. Values of 500 or less still report 0.
        val finalProgress = if (progress in 501..999) 1000 else progress
        ActionReporter.reportPlay(status, finalProgress / 1000, duration / 1000, "horizontal")
    }

    /**
     * Sets isautoplay to "0" for the next trackPlayFinish of this lid.
     */
    fun markAutoPlayOff(lid: Long) {
        isAutoPlayFlags[lid] = "0"
    }

    fun markAutoPlayNext(lid: Long) {
        autoPlayNextFlags[lid] = "yes"
    }
}
