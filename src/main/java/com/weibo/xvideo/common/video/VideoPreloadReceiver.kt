/*
 * Preloads upcoming videos from the playlist in the shared "data_source" bundle value while the
 * current video plays, in three stages driven by timer updates. Once curr reaches 3 it queues the
 * next entry, once the buffer reaches 49 percent it queues the entry after that, and at 99 percent
 * it queues the third entry ahead. Each stage fires at most once per video, and each download is
 * wrapped in a DelayAction gated by a VideoInvalidFactor for that entry and the source's cid.
 */
package com.weibo.xvideo.common.video

import android.content.Context
import android.os.Bundle
import com.kk.taurus.playerbase.entity.DataSource
import com.kk.taurus.playerbase.player.OnTimerUpdateListener
import com.kk.taurus.playerbase.receiver.BaseReceiver
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction

class VideoPreloadReceiver(context: Context) : BaseReceiver(context), OnTimerUpdateListener {

    /**
     * One-shot flags for the three stages; only event -99001 in onPlayerEvent clears them.
     */
    private var nextPreloadTriggered = false
    private var halfPreloadTriggered = false
    private var fullPreloadTriggered = false

    override fun onTimerUpdate(curr: Int, duration: Int, bufferPercentage: Int) {
        // Requires VideoPlayer.play to have stored a VideoDataSource under "data_source"; any
        // other value makes this cast throw.
        val dataSource = groupValue.get<DataSource>("data_source") as VideoDataSource
        val status = dataSource.status
        val cid = dataSource.cid
        val list = dataSource.list

        // With one entry or none there is nothing ahead to preload.
        if (list.size <= 1) {
            return
        }

        // If status is not in the list, indexOf gives -1 and the next index becomes 0. For a list
        // of 5 with the current video at index 3, next is 4 and both later indices are -1.
        val currentIndex = list.indexOf(status)
        val nextIndex = if (list.size <= currentIndex + 1) -1 else (currentIndex + 1)
        val nextNextIndex = if (list.size <= currentIndex + 2) -1 else (currentIndex + 2)
        val nextNextNextIndex = if (list.size <= currentIndex + 3) -1 else (currentIndex + 3)

        // The flag is set even when there is no next entry, so this stage is not checked again for
        // the rest of the video.
        if (!nextPreloadTriggered && curr >= 3) {
            nextPreloadTriggered = true
            if (nextIndex >= 0) {
                val statusModel = list[nextIndex]
                val action = DelayAction.getInstance()
                // The context must be a BaseActivity for this cast, and the video!! inside execute
                // throws if the entry has no video.
                action.create().addFactor(VideoInvalidFactor(context as BaseActivity, statusModel, cid))
                    .setAction(object : Action {
                        override fun execute() {
                            VideoPreloadManager.preload(statusModel.video!!.url)
                        }
                    }).start()
            }
        }

        when {
            // Because these are when branches, at most one stage fires per update: a buffer that
            // jumps straight to 100 runs this stage first and the full stage on a later update.
            !halfPreloadTriggered && bufferPercentage >= 49 -> {
                halfPreloadTriggered = true
                if (nextNextIndex >= 0) {
                    val statusModel = list[nextNextIndex]
                    val action = DelayAction.getInstance()
                    action.create().addFactor(VideoInvalidFactor(context as BaseActivity, statusModel, cid))
                        .setAction(object : Action {
                            override fun execute() {
                                VideoPreloadManager.preload(statusModel.video!!.url)
                            }
                        }).start()
                }
            }
            !fullPreloadTriggered && bufferPercentage >= 99 -> {
                fullPreloadTriggered = true
                if (nextNextNextIndex >= 0) {
                    val statusModel = list[nextNextNextIndex]
                    val action = DelayAction.getInstance()
                    action.create().addFactor(VideoInvalidFactor(context as BaseActivity, statusModel, cid))
                        .setAction(object : Action {
                            override fun execute() {
                                VideoPreloadManager.preload(statusModel.video!!.url)
                            }
                        }).start()
                }
            }
        }
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        when (eventCode) {
            // reset the preload triggers and cancel preloading of the current video
            -99001 -> {
                nextPreloadTriggered = false
                halfPreloadTriggered = false
                fullPreloadTriggered = false
                // Reads whichever source the bundle holds at the moment of the event, so the
                // cancel targets that source's current status.
                val dataSource = groupValue.get<DataSource>("data_source") as VideoDataSource
                val currentStatus = dataSource.status
                VideoPreloadManager.cancelPreload(currentStatus.video!!.url)
            }
        }
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {

    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {}

}
