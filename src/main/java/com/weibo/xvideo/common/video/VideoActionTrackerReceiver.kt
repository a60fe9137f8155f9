/*
 * Tracks video playback for analytics: it follows player events and timer ticks, adds up how long
 * the user actually watched across seeks, and reports play, seek, valid-play, complete-play and
 * duration actions. Timer ticks keep currentPosition, lastPosition and playedTime up to date. A
 * new data source or the end of a play flushes them through reportPlayDuration, which then resets
 * them for the next video. Every report tags the video with the cid of the current data source,
 * and any network other than wifi is reported as 4G.
 */
package com.weibo.xvideo.common.video

import android.content.Context
import android.os.Bundle

import com.kk.taurus.playerbase.event.OnPlayerEventListener
import com.kk.taurus.playerbase.player.OnTimerUpdateListener
import com.kk.taurus.playerbase.receiver.BaseReceiver
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.xvideo.common.report.ActionReporter
import com.weibo.xvideo.common.tracker.ActionTracker

import kotlin.math.abs

class VideoActionTrackerReceiver(context: Context, private var pageId: String): BaseReceiver(context), OnTimerUpdateListener {

    /**
     * Last duration from the timer, in ms; resetProgress does not clear it, so it holds until the
     * next tick.
     */
    private var duration = 0
    private var currentPosition = 0
    /**
     * Start in ms of the current unbroken stretch of playback; playedTime holds the ms watched in
     * earlier stretches, before the last seek.
     */
    private var lastPosition = 0
    private var seeking = false
    private var playedTime = 0
    private var lastDataSourceTime = 0L
    private val tag = "VideoActionTrackerReceiver"
    private var cid = "0"
    private var currentDataSource: VideoDataSource? = null

    /**
     * A seek only sets seeking; the first tick after it closes the stretch using the pre-seek
     * currentPosition and starts a new one at curr. Example: lastPosition 0, ticks reach 5000,
     * seek to 20000, and the next tick with curr 20000 gives playedTime 5000 and lastPosition
     * 20000.
     */
    override fun onTimerUpdate(curr: Int, duration: Int, bufferPercentage: Int) {
        if (seeking) {
            playedTime += currentPosition - lastPosition
            lastPosition = curr
            seeking = false
        }
        currentPosition = curr
        this.duration = duration
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        when (eventCode) {
            OnPlayerEventListener.PLAYER_EVENT_ON_DATA_SOURCE_SET -> {
                Logger.i(tag, "PLAYER_EVENT_ON_DATA_SOURCE_SET")
                val currentTime = System.currentTimeMillis()
                // A data source set again within 600 ms counts as the same play
                if (lastDataSourceTime == 0L || currentTime - lastDataSourceTime > 600) {
                    // The previous video's time is flushed before currentDataSource and cid
                    // change, so it is reported under the old cid; for the first source nothing
                    // has been watched, so it returns early.
                    reportPlayDuration()
                    currentDataSource = groupValue["data_source"] as VideoDataSource
                    cid = currentDataSource!!.cid
                    reportPlay()
                }
                // This is updated even for ignored repeats, so a run of sets, each within 600 ms
                // of the one before, keeps being ignored.
                lastDataSourceTime = currentTime
            }
            OnPlayerEventListener.PLAYER_EVENT_ON_START -> {
                Logger.i(tag, "PLAYER_EVENT_ON_START")
            }
            OnPlayerEventListener.PLAYER_EVENT_ON_SEEK_TO -> {
                Logger.i(tag, "PLAYER_EVENT_ON_SEEK_TO")
                seeking = true
                reportSeek()
            }
            OnPlayerEventListener.PLAYER_EVENT_ON_STOP -> {
                Logger.i(tag, "PLAYER_EVENT_ON_STOP")
            }
            OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE -> {
                Logger.i(tag, "PLAYER_EVENT_ON_PLAY_COMPLETE")
                reportPlayDuration()
            }
        }
    }

    private fun resetProgress() {
        playedTime = 0
        lastPosition = 0
        currentPosition = 0
    }

    private fun reportCompletePlay() {
        val networkType = if (NetworkUtil.isWifi(context)) "wifi" else "4G"
        ActionTracker.track(pageId, "105", mapOf("play_net" to networkType, "cid" to cid))
        Logger.i(tag, "YM complete play video ")
    }

    private fun reportValidPlay() {
        val networkType = if (NetworkUtil.isWifi(context)) "wifi" else "4G"
        ActionTracker.track("1030", "104", mapOf("play_net" to networkType, "cid" to cid))
        Logger.i(tag, "YM valid play video ")
    }

    private fun reportPlay() {
        val networkType = if (NetworkUtil.isWifi(context)) "wifi" else "4G"
        ActionTracker.track("1030", "103", mapOf("play_net" to networkType, "cid" to cid))
        Logger.i(tag, "YM play video")
    }

    private fun reportSeek() {
        ActionTracker.track(pageId, "111")
        Logger.i(tag, "YM seek video ")
    }

    private fun reportPlayDuration() {
        // Example: playedTime 5000, currentPosition 23000 and lastPosition 20000 give 8000 ms,
        // which also counts as a valid play.
        val playDuration = playedTime + currentPosition - lastPosition
        resetProgress()
        // Plays shorter than one second are not reported
        if (playDuration < 1000) return
        else if(playDuration > 3 * 1000) {
            reportValidPlay()
        }
        val dataSource = currentDataSource ?: groupValue["data_source"] as VideoDataSource
        val status = dataSource.status
        var playTime: Int
        when {
            // Ending within a second of the full duration counts as complete and is rounded to the
            // duration; e.g. duration 60000 with 59500 watched gives playTime 60.
            abs(duration - playDuration) < 1000 -> {
                reportCompletePlay()
                playTime = duration / 1000
            }
            // Watching longer than duration, which seeking back can cause, also counts as complete
            // and keeps the watched seconds.
            playDuration > duration -> {
                reportCompletePlay()
                playTime = playDuration / 1000
            }
            else -> playTime = playDuration / 1000
        }
        Logger.i(tag, "YM playTime = $playTime")
        val params = mapOf(
            "play_time" to playTime.toString(),
            "cid" to cid
        )
        ActionTracker.track("1030", "106", params)
        Logger.i(tag, "server report playTime = $playTime===totalTime===${duration / 1000}")
        ActionReporter.reportPlay(status, playTime, duration / 1000, "horizontal")
    }
}
