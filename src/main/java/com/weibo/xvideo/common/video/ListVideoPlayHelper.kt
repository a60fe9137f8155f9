/*
 * Plays inline video in one row at a time of a RecyclerView of Status items, with one VideoPlayer
 * shared by all rows. The position field holds the adapter index of the playing row, or -1 when
 * none is playing; play sets it and stop clears it. Each start is posted to the list and run as
 * the action of a DelayAction call that carries a VideoInvalidFactor, and the mute flag is applied
 * again right after. A scroll listener stops playback once 70 percent or less of the playing row's
 * video area is on screen.
 */
package com.weibo.xvideo.common.video

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.item.VideoItem

/**
 * @Description: 视频播放辅助类(处理列表滑动)
 */
class ListVideoPlayHelper(private val recyclerView: RecyclerViewEx,
                          private val adapter: BaseRecyclerCommonAdapter<Status>,
                          private val videoPlayer: VideoPlayer,
                          private var mute: Boolean,
                          private val cid: String) {

    /**
     * The value -1 means no row is playing, and stop, attachPlay and playAt do nothing while it
     * holds.
     */
    private var position = -1

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // This runs on every scroll event. Playback stops when the row is 70 percent
                // visible or less, and also when its view can no longer be found, which gives 0
                // percent.
                if (position >= 0 && getVisiblePercent(position) <= 70) {
                    stop()
                }
            }
        })
    }

    fun setMute(isMute: Boolean) {
        mute = isMute
        if (mute) videoPlayer.mute() else videoPlayer.unmute()
    }

    fun stop() {
        if (position >= 0) {
            videoPlayer.stop()
            VideoItem.findItem((recyclerView as RecyclerView), position)?.onPlayStopped()
            // Resetting to -1 turns later scroll events, attachPlay and playAt into no-ops until
            // play picks a row again.
            position = -1
        }
    }

    fun attachPlay(): Boolean {
        if (position < 0) {
            return false
        }
        val status = adapter.getItem(position)
        val dataSource = VideoDataSource(status, cid = cid)
        // This is true when the player has no data source or its current source does not match
        // this status, so the video has to be loaded again.
        val setData = !((videoPlayer.getDataSource() as VideoDataSource?)?.dataEquals(dataSource) ?: false)
        VideoItem.findItem((recyclerView as RecyclerView), position)?.apply {
            val container = videoContainer
            // The same video is already in playback, so the player is only moved into this row's
            // container. This is the only path that returns true.
            if (videoPlayer.isInPlaybackState() && !setData) {
                recyclerView.post {
                    videoPlayer.play(container, null)
                    if (mute) videoPlayer.mute() else videoPlayer.unmute()
                }
                return true
            } else {
                recyclerView.post {
                    val videoInvalidFactor = VideoInvalidFactor(recyclerView.context as BaseActivity, status, cid, {
                        ToastUtils.show(R.string.video_invalid)
                    })
                    DelayAction.getInstance().createCall().addFactor(videoInvalidFactor).setAction(object : Action {
                        override fun execute() {
                            dataSource.setData(VideoCacheManager.getProxyUrl(status.video!!.url))
                            videoPlayer.play(container, dataSource)
                            if (mute) videoPlayer.mute() else videoPlayer.unmute()
                        }
                    }).start()
                }
            }
        }
        return false
    }

    fun playAt(startPos: Int): Boolean {
        if (position < 0) {
            return false
        }
        videoPlayer.stop()
        return play(position, startPos)
    }

    fun play(pos: Int, startPos: Int): Boolean {
        if (pos < 0) {
            return false
        }
        // Only a different row that was playing before gets stopped and notified. Calling play
        // again for the same row leaves the player running.
        if (position != pos && position >= 0) {
            videoPlayer.stop()
            VideoItem.findItem((recyclerView as RecyclerView), position)?.onPlayStopped()
        }
        position = pos
        val status = adapter.getItem(pos)
        // Unlike attachPlay, this data source also carries the adapter's whole list.
        val dataSource = VideoDataSource(status, adapter.list, cid)
        // Unlike attachPlay, a matching source still counts as new when the player is not in
        // playback, so a stopped video is loaded again.
        val setData = !(videoPlayer.isInPlaybackState() && ((videoPlayer.getDataSource() as VideoDataSource?)?.dataEquals(dataSource) ?: false))
        VideoItem.findItem((recyclerView as RecyclerView), pos)?.apply {
            val container = videoContainer
            // 数据源未变且正在播放时传 null，只重新挂载播放器
            dataSource.takeIf { setData }.let { source ->
                recyclerView.post {
                    val videoInvalidFactor = VideoInvalidFactor(recyclerView.context as BaseActivity, status, cid, {
                        ToastUtils.show(R.string.video_invalid)
                    })
                    DelayAction.getInstance().createCall().addFactor(videoInvalidFactor).setAction(object : Action {
                        override fun execute() {
                            source?.setData(VideoCacheManager.getProxyUrl(status.video!!.url))
                            source?.setStartPos(startPos)
                            videoPlayer.play(container, source)
                            if (mute) videoPlayer.mute() else videoPlayer.unmute()
                        }
                    }).start()
                }
            }
            // True means a new source was loaded, and false means the player was only attached
            // again.
            return setData
        }
        // This is reached when the row's view is not found, and position has already been set to
        // pos.
        return false
    }

    private fun getVisiblePercent(pos: Int): Int {
        val visibleRect = Rect()
        val item = VideoItem.findItem((recyclerView as RecyclerView), pos)
        item?.videoLayout?.let {
            if (it.getLocalVisibleRect(visibleRect)) {
                val height = it.height
                // This returns the share of the video layout's height that is on screen. With a
                // height of 400, a top clip of 100 gives (400 - 100) * 100 / 400 = 75, and a
                // bottom edge at 280 gives 280 * 100 / 400 = 70, which triggers stop. An unclipped
                // view gives 100.
                return if (visibleRect.top > 0) {
                    (height - visibleRect.top) * 100 / height
                } else if (1 <= visibleRect.bottom && height - 1 >= visibleRect.bottom) {
                    visibleRect.bottom * 100 / height
                } else 100
            }
        }
        // The result is 0 when the row has no view or no videoLayout, or when the layout is not
        // visible at all.
        return 0
    }

    fun getCurrentPosition(): Int {
        return position
    }
}
