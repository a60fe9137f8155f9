/*
 * Tracks per-video watch progress across playback sessions and passes it to history and tracking
 * helpers. A companion map keyed by status lid holds a VideoProgressState that every instance
 * shares. Each timer tick stores the current position as watchedTime, and a pending save, set by
 * event -99013, folds progress into accumulatedTime with a new lastPosition. Event -99001 closes
 * the old session and opens one for the data source now in groupValue. Event -99016 tracks a
 * finish and drops the state for the current status.
 */
package com.weibo.xvideo.module.video.receiver

import android.content.Context
import android.os.Bundle
import com.kk.taurus.playerbase.event.BundlePool
import com.kk.taurus.playerbase.player.OnTimerUpdateListener
import com.kk.taurus.playerbase.receiver.BaseReceiver
import com.weibo.xvideo.common.db.HistoryManager
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.video.VideoDataSource

class VideoProgressReceiver(context: Context) : BaseReceiver(context), OnTimerUpdateListener {
    companion object {
        /**
         * The map is held in memory only and shared by every receiver instance; an entry lasts
         * until removeProgressState drops it.
         */
        private val progressStates
                = mutableMapOf<Long, VideoProgressState>()

        fun recordWatchProgress(status: Status, position: Int) {
            val state = progressStates[status.lid] ?: VideoProgressState()
            state.statusId = status.lid
            state.watchedTime = position
            progressStates[status.lid] = state
            HistoryManager.record(position, status)
        }

        fun getWatchedTime(statusId: Long): Int {
            // Returns 0 for an unknown id without adding an entry.
            val state = progressStates[statusId] ?: VideoProgressState()
            return state.watchedTime
        }

        private fun updateLastPosition(statusId: Long, time: Int) {
            val state = progressStates[statusId] ?: VideoProgressState()
            state.statusId = statusId
            state.lastPosition = time
            progressStates[statusId] = state
        }

        private fun updateAccumulatedTime(statusId: Long, time: Int) {
            val state = progressStates[statusId] ?: VideoProgressState()
            state.statusId = statusId
            // A negative time is ignored, and the previous accumulatedTime is kept.
            if (time >= 0) {
                state.accumulatedTime = time
            }
            progressStates[statusId] = state
        }

        fun computeResumePosition(statusId: Long): Int {
            val state = progressStates[statusId] ?: VideoProgressState()
            // With accumulated 40, watched 25 and last 5, the result is 60: the total saved
            // earlier plus what has played since the save tick.
            return state.accumulatedTime + state.watchedTime - state.lastPosition
        }

        fun removeProgressState(statusId: Long) {
            progressStates.remove(statusId)
        }
    }

    private var currentStatus: Status? = null
    private var needsProgressSave = false
    private var trackingPaused = false
    private var lastEventTime = 0L
    /**
     * sessionId holds the data source's cid and stays "0" until a data source is read.
     */
    private var sessionId = "0"

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        when (eventCode) {
            -99001 -> {
                val now = System.currentTimeMillis()
                if (lastEventTime == 0L || now - lastEventTime > 600) {
                    val context = context
                    // Track play finish
                    VideoActionTrackerHelper.trackPlayFinish(context, currentStatus, sessionId)
                    val status = currentStatus
                    if (status != null) {
                        // Fixes the old status's lastPosition at its latest watched time before
                        // the receiver switches to the new status.
                        updateLastPosition(status.lid, getWatchedTime(status.lid))
                    }
                    // Create new session
                    val bundle = groupValue
                    val dataSource = bundle.get<Any>("data_source") as VideoDataSource
                    sessionId = dataSource.cid
                    currentStatus = dataSource.status
                    val newStatus = currentStatus
                    if (newStatus != null) {
                        // A positive earlier watched time is sent to the other receivers as
                        // int_data with event -66005.
                        val wt = getWatchedTime(newStatus.lid)
                        if (wt > 0) {
                            // Pass the already watched time on to the other receivers
                            val msg = BundlePool.obtain()
                            msg.putInt("int_data", wt)
                            notifyReceiverEvent(-66005, msg)
                        }
                        VideoActionTrackerHelper.trackAutoPlayNext(context, sessionId, newStatus)
                    }
                }
            }
            -99013 -> {
                needsProgressSave = true
            }
            -99016 -> {
                // This event can arrive before any -99001 event or timer tick, so the status and
                // session are read here if still unset.
                if (currentStatus == null) {
                    val bundle = groupValue
                    val dataSource = bundle.get<Any>("data_source") as VideoDataSource
                    currentStatus = dataSource.status
                    sessionId = dataSource.cid
                }
                val context = context
                VideoActionTrackerHelper.trackPlayFinish(context, currentStatus, sessionId)
                trackingPaused = true
                val current = currentStatus
                if (current != null) {
                    // Once the state is dropped, a later playback of this status starts its
                    // counters from zero.
                    removeProgressState(current.lid)
                }
                trackingPaused = false
            }
        }
    }

    override fun onTimerUpdate(curr: Int, duration: Int, bufferPercentage: Int) {
        if (currentStatus == null) {
            val bundle = groupValue
            val dataSource = bundle.get<Any>("data_source") as VideoDataSource
            currentStatus = dataSource.status
            sessionId = dataSource.cid
        }
        // The save runs before this tick's recordWatchProgress, so computeResumePosition uses the
        // previous tick's watchedTime, and lastPosition becomes the current curr.
        if (needsProgressSave) {
            val status = currentStatus
            if (status != null) {
                val resumePos = computeResumePosition(status.lid)
                updateAccumulatedTime(status.lid, resumePos)
                updateLastPosition(status.lid, curr)
            }
            needsProgressSave = false
        }
        val status = currentStatus
        if (status != null) {
            HistoryManager.record(curr, status)
            if (!trackingPaused) {
                VideoProgressReceiver.recordWatchProgress(status, curr)
            }
        }
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {
    }
}
