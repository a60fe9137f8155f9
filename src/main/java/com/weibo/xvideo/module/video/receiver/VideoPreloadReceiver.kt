/*
 * Preloads upcoming playlist videos in stages while the current one plays, and asks once for
 * similar videos. Each timer tick reads the VideoDataSource from groupValue, finds the playing
 * status in its list, and preloads the next entry once curr reaches 3. It preloads the second
 * entry at 49% buffered and the third at 99%. One-shot flags stop each stage from repeating until
 * event -99001 clears them and cancels the current status's HD download.
 */
package com.weibo.xvideo.module.video.receiver

import android.content.Context
import android.os.Bundle
import com.kk.taurus.playerbase.player.OnTimerUpdateListener
import com.kk.taurus.playerbase.receiver.BaseReceiver
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.VideoInvalidFactor
import com.weibo.xvideo.module.video.manager.VideoPreloadManager

class VideoPreloadReceiver(context: Context,
                           private val onGetSimilarVideo: ((Status) -> Unit)? = null) : BaseReceiver(context), OnTimerUpdateListener {
    private var startPreloaded = false
    private var halfBufferPreloaded = false
    private var fullBufferPreloaded = false
    private var similarVideoRequested = false

    override fun onTimerUpdate(curr: Int, duration: Int, bufferPercentage: Int) {
        val bundle = groupValue
        val dataSource = bundle.get<Any>("data_source") as VideoDataSource
        val status = dataSource.status
        // curr 30 of duration 100 gives 0.3 and passes. The flag is set only for a status without
        // a repost, so a repost is checked on every tick but never requested.
        if (!similarVideoRequested && curr * 1f / duration >= 0.3f) {
            if (status.repost == null) {
                onGetSimilarVideo?.invoke(status)
                similarVideoRequested = true
            }
        }
        val list = dataSource.list
        // With one entry or none, there is nothing after the current video to preload.
        if (list.size <= 1) {
            return
        }
        val cid = dataSource.cid
        // A status missing from the list gives index -1, so nextIndex becomes 0 and the first
        // entry is preloaded.
        val index = list.indexOf(status)
        // For a list of 4 with index 1, next is 2, second is 3 and third is -1, so the 99% stage
        // preloads nothing.
        var nextIndex = (if (list.size > index + 1) index + 1 else -1)
        var next2ndIndex = (if (list.size > index + 2) index + 2 else -1)
        var next3rdIndex = (if (list.size > index + 3) index + 3 else -1)
        if (!startPreloaded && curr >= 3) {
            startPreloaded = true
            if (nextIndex >= 0) {
                val next = list[nextIndex]
                preload(next, cid)
            }
        }
        if (!halfBufferPreloaded && bufferPercentage >= 49) {
            halfBufferPreloaded = true
            if (next2ndIndex >= 0) {
                val next2nd = list[next2ndIndex]
                preload(next2nd, cid)
            }
        } else if (!fullBufferPreloaded && bufferPercentage >= 99) {
            fullBufferPreloaded = true
            if (next3rdIndex >= 0) {
                val next3rd = list[next3rdIndex]
                preload(next3rd, cid)
            }
        }
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        when (eventCode) {
            -99001 -> {
                startPreloaded = false
                halfBufferPreloaded = false
                fullBufferPreloaded = false
                similarVideoRequested = false
                val dataSource = groupValue.get<Any>("data_source") as VideoDataSource
                val status = dataSource.status
                VideoPreloadManager.cancel(status.video!!.videoHdUrl)
            }
        }
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {
    }

    private fun preload(status: Status, cid: String) {
        // The cast fails unless context is a BaseActivity. The shared DelayAction instance is
        // reset before each use.
        val activity = context as BaseActivity
        DelayAction.getInstance().reset().addFactor(VideoInvalidFactor(activity, status, cid)).setAction(object : Action {
            override fun execute() {
                VideoPreloadManager.startDownload(status.video!!.videoHdUrl)
            }
        }).start()
    }
}
