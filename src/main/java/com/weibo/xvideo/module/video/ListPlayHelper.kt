/*
 * Moves one shared VideoPlayer between rows of a RecyclerViewEx by attaching it to the layout
 * container of whichever row is current. currentPosition names the row that owns the player, with
 * -1 meaning none; play, playCurrent and attachPlay set it, and stop clears it. Before a new data
 * source is attached, a DelayAction runs a VideoInvalidFactor, which may refresh the video URL.
 * Its action then attaches the container and applies the mute flag. getVisiblePercent reports how
 * much of a row's video view is on screen.
 */
package com.weibo.xvideo.module.video

import android.graphics.Rect
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.player.VideoPlayer
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.entity.Typeable
import com.weibo.xvideo.module.item.VideoItem
import com.weibo.xvideo.module.video.manager.VideoCacheManager

class ListPlayHelper(private val recycler: RecyclerViewEx, private val adapter: BaseRecyclerCommonAdapter<out Typeable>,
                     private val videoPlayer: VideoPlayer, private var mute: Boolean, private var cid: String) {

    /**
     * -1 means no row holds the player; only this class changes the value.
     */
    var currentPosition = -1
        private set

    /**
     * Stores the flag so that later play and attachPlay actions apply it too, and applies it to
     * the player at once.
     */
    fun setMute(mute: Boolean) {
        this.mute = mute
        if (mute) {
            videoPlayer.mute()
        } else {
            videoPlayer.unmute()
        }
    }

    /**
     * Does nothing when no row is current. Passing false stops playback but keeps currentPosition
     * and the row's container, so playCurrent can restart that row.
     */
    fun stop(clearCurrentPosition: Boolean = true) {
        if (currentPosition >= 0) {
            videoPlayer.stop()
            if (clearCurrentPosition) {
                val item = VideoItem.findItem(recycler, currentPosition)
                item?.clearLayoutContainer()
                currentPosition = -1
            }
        }
    }

    /**
     * Returns true only when a new data source is attached to a laid-out Status row. It returns
     * false for a negative position, a non-Status item, a row with no view, or the same video
     * continuing. currentPosition is updated in every case except a negative position.
     */
    fun play(position: Int, continueTime: Int = 0): Boolean {
        if (position < 0) {
            return false
        }
        // A different previous row is stopped and cleared; replaying the same row skips this step.
        if (currentPosition != position && currentPosition >= 0) {
            videoPlayer.stop()
            val item = VideoItem.findItem(recycler, currentPosition)
            item?.clearLayoutContainer()
        }
        currentPosition = position
        val item = adapter.getItem(position)
        if (item is Status) {
            val oldDataSource = videoPlayer.getDataSource()
            val dataSource = VideoDataSource(item, cid = cid)
            // Two sources count as the same video when their lids match. The cast assumes the
            // player only ever holds a VideoDataSource.
            val isSameVideo = oldDataSource != null && (oldDataSource as VideoDataSource).isSameVideo(dataSource)
            // A new data source is set unless the same video is still playing
            val notContinue = !(videoPlayer.isInPlaybackState() && isSameVideo)
            val videoPlayItem = VideoItem.findItem(recycler, position)
            if (videoPlayItem != null) {
                val container = videoPlayItem.layoutContainer
                // If the factor cannot refresh the URL, the invalid-video toast is shown. The
                // action reads item.video when it runs, so a URL the factor replaced is the one
                // used.
                DelayAction.getInstance().reset().addFactor(VideoInvalidFactor(recycler.context as BaseActivity, item, cid) {
                    ToastUtil.showResource(R.string.video_invalid)
                }).setAction(Action {
                    if (notContinue) {
                        dataSource.setData(VideoCacheManager.getProxyUrl(item.video!!.videoHdUrl))
                        dataSource.setStartPos(continueTime)
                        videoPlayer.attachContainer(container, dataSource)
                    } else {
                        // Passing null keeps the existing source, so playback continues inside the
                        // new container.
                        videoPlayer.attachContainer(container, null)
                    }
                    if (mute) {
                        videoPlayer.mute()
                    } else {
                        videoPlayer.unmute()
                    }
                }).start()
                return notContinue
            }
        }
        return false
    }

    /**
     * Replays the row from the last play or attachPlay call; returns false once stop has cleared
     * it.
     */
    fun playCurrent(continueTime: Int = 0): Boolean {
        if (currentPosition < 0) {
            return false
        }
        return play(currentPosition, continueTime)
    }

    /**
     * Unlike play, this neither stops and clears the previous row nor uses a start time. It
     * returns true only when the same video continues, and false when a new source is attached.
     */
    fun attachPlay(position: Int = -1): Boolean {
        if (position >= 0) {
            currentPosition = position
        }
        if (currentPosition < 0) {
            return false
        }
        val item = adapter.getItem(currentPosition)
        if (item is Status) {
            val oldDataSource = videoPlayer.getDataSource()
            val dataSource = VideoDataSource(item, cid = cid)
            val isSameVideo = oldDataSource != null && (oldDataSource as VideoDataSource).isSameVideo(dataSource)
            val videoPlayItem = VideoItem.findItem(recycler, currentPosition)
            if (videoPlayItem != null) {
                val container = videoPlayItem.layoutContainer
                if (!isSameVideo) {
                    DelayAction.getInstance().reset().addFactor(VideoInvalidFactor(recycler.context as BaseActivity, item, cid) {
                        ToastUtil.showResource(R.string.video_invalid)
                    }).setAction(Action {
                        dataSource.setData(VideoCacheManager.getProxyUrl(item.video!!.videoHdUrl))
                        videoPlayer.attachContainer(container, dataSource)
                        if (mute) {
                            videoPlayer.mute()
                        } else {
                            videoPlayer.unmute()
                        }
                    }).start()
                    return false
                } else {
                    videoPlayer.attachContainer(container, null)
                    if (mute) {
                        videoPlayer.mute()
                    } else {
                        videoPlayer.unmute()
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Integer percentages: a 400-pixel view with rect.top 100 gives (400-100)*100/400 = 75; with
     * top 0 and bottom 100 it gives 25.
     */
    fun getVisiblePercent(position: Int): Int {
        val rect = Rect()
        val videoPlayItem = VideoItem.findItem(recycler, position)
        if (videoPlayItem != null) {
            val container = videoPlayItem.videoContent
            if (container.getLocalVisibleRect(rect)) {
                val height = container.height
                // A positive top means the view is clipped above. A bottom from 1 to height-1
                // means it is clipped below. Anything else counts as fully visible.
                return if (rect.top > 0) {
                    (height - rect.top) * 100 / height
                } else if (rect.bottom in 1..(height - 1)) {
                    rect.bottom * 100 / height
                } else {
                    100
                }
            } else {
                return 0
            }
        } else {
            return 0
        }
    }
}
