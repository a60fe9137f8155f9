/*
 * Binds the shared video player to the detail page's video area and keeps playback in step with
 * the page lifecycle. Playback starts from the play button in update or from playStatus, and both
 * attach the player only through a DelayAction gated by a VideoInvalidFactor. onPause pauses
 * through pauseIfPlaying, which sets autoPaused, so onResume's resumeIfAutoPaused restarts only
 * what this segment paused. visibleCount and fullscreenOpened are shared between the lifecycle
 * methods, the receiver-group callbacks and startFullscreen. Mute state follows the global mute
 * flag and is kept in sync through VideoMuteEvent.
 */
package com.weibo.xvideo.video.module.detail.segment

import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.receiver.ReceiverGroup
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.OrientationSensor
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.advertise.AdvertiseHelper
import com.weibo.xvideo.common.player.VideoPlayer
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.entity.Advertise
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.VideoMuteEvent
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.ContinuePlayHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.VideoInvalidFactor
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.module.video.receiver.ReceiverGroupHelper
import com.weibo.xvideo.module.video.receiver.VideoActionTrackerHelper
import com.weibo.xvideo.video.R
import com.weibo.xvideo.video.module.detail.DetailData
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.roundToInt

class PlayerSegment(activity: BaseActivity, private val layout: View, data: DetailData,
        onPlayNext: (Status) -> Unit, fragment: BaseFragment?) : BaseSegment<DetailData>(activity, fragment, data) {

    /**
     * Set by rememberPlayingState when the player is in the paused state. onResume clears it and
     * keeps playback paused instead of resuming.
     */
    private var wasPlaying = false
    /**
     * Set by playStatus and by the source-change callback. onPause reads it to decide whether to
     * pause a detached segment and whether to stop and release the player.
     */
    private var sourceChanged = false
    /**
     * Only pauseIfPlaying sets this, so resumeIfAutoPaused never resumes a pause this segment did
     * not make.
     */
    private var autoPaused = false
    /**
     * Once set, onPause skips pausing unless sourceChanged is also true.
     */
    private var detached = false
    /**
     * Set when the fullscreen route is launched. It blocks repeat launches and changes how
     * onResume reattaches the player.
     */
    private var fullscreenOpened = false
    /**
     * Null until loadAdvertise receives a non-empty list. The advert callback returns whatever
     * value is held when it runs.
     */
    private var advertise: Advertise? = null
    private val coverImage: ImageView = layout.findViewById(R.id.video_cover)
    private val playButton: ImageView = layout.findViewById(R.id.play)
    private val container: FrameLayout = layout.findViewById(R.id.layout_container)
    /**
     * Starts as the player held by ContinuePlayHelper. recreatePlayer can replace it, and onResume
     * hands the current one back.
     */
    private var player = ContinuePlayHelper.getPlayer()
    /**
     * Starts at 1, and onResume brings it to 0. Example: while resumed with the share dialog
     * shown, 0 + 1 = 1, so the next-video callback stays blocked.
     */
    private var visibleCount = 1
    private val receiverGroup: ReceiverGroup
    private var orientationSensor: OrientationSensor? = null

    init {
        // Hides the inner container view in the layout.
        layout.findViewById<View>(R.id.container).visibility = View.GONE
        applyLayoutParams()
        // The next-video callback only runs onPlayNext while visibleCount is zero or below, that is
        // while the page is resumed; the share callback raises and lowers the same count as its
        // dialog shows and hides, so auto-advance waits while the dialog is up.
        receiverGroup = ReceiverGroupHelper.createAdvertGroup(activity, pageId, { startFullscreen() }, { sourceChanged = true; findNextStatus() }, { if (visibleCount <= 0) onPlayNext(it) },
                { loadAdvertise();advertise}, { ActionTracker.trackEvent(pageId, "114"); ShareVideoHelper.show(mActivity, data.status, pageId, { adjustVisibleCount(it) }) })
        // Stored in the group value, which is shared by the receivers of this group.
        receiverGroup.groupValue.putBoolean("network_resource", true)
        // The receiver group must exist before it is set, which is why the group is built first.
        player.setReceiverGroup(receiverGroup)
        // The sensor only reports while enabled, which is between onResume and onPause. Reverse
        // landscape opens fullscreen with reverse set to true.
        orientationSensor = OrientationSensor(activity, object : OrientationSensor.OnOrientationListener {
            override fun onLandscape(orientation: Int) {
                if (player.isInPlaybackState()) {
                    startFullscreen(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                }
            }
        })
        loadAdvertise()
        // Unregistered in onDestroy.
        EventBusHelper.registerEvent(this)
    }

    /**
     * Keeps only the first entry. An empty result leaves the previous advertise value unchanged.
     */
    private fun loadAdvertise() {
        AdvertiseHelper.fetchCompleteAD(mActivity) {
            if (it.isNotEmpty()) {
                advertise = Advertise(it[0])
            }
        }
    }

    /**
     * Portrait videos get a square area as tall as the screen width, and others get 16:9. Example:
     * a width of 1080 gives 1080 / 16 × 9 = 607.5, which rounds to 608.
     */
    private fun applyLayoutParams(portrait: Boolean = false) {
        layout.layoutParams = if (portrait) {
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getScreenWidth())
        } else {
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ScreenUtil.getScreenWidth() / 16f * 9).roundToInt())
        }
    }

    /**
     * Does nothing when data.status is null.
     */
    fun update() {
        data.status?.let { status ->
            val dataSource = player.getDataSource()
            if (dataSource != null) {
                (dataSource as VideoDataSource).list.clear()
                dataSource.list.add(status)
                dataSource.list.addAll(data.statusList ?: ArrayList())
            }
            VideoUtil.loadCover(status.video, coverImage, 1)
            playButton.throttleClick {
                // Uses the dataSource captured when update ran, not the player's source at click
                // time.
                val source = if (dataSource == null) VideoDataSource(status, cid = data.commentCursor) else VideoDataSource(status, (dataSource as VideoDataSource).list, data.commentCursor)
                DelayAction.getInstance().reset().addFactor(VideoInvalidFactor(mActivity, status, data.commentCursor)).setAction {
                    source.setData(VideoCacheManager.getProxyUrl(status.video!!.videoHdUrl))
                    player.attachContainer(container, source)
                    // Playback started from the button is recorded as not auto-played.
                    VideoActionTrackerHelper.markAutoPlayOff(status.lid)
                    if (mute) player.mute() else player.unmute()
                }.start()
            }
        }
    }

    fun setContainerBackground(drawable: Drawable?) {
        container.background = drawable
    }

    fun adjustVisibleCount(show: Boolean) {
        visibleCount = if (show) visibleCount + 1 else visibleCount - 1
    }

    fun rememberPlayingState() {
        // True only for the paused state. A playing or stopped player leaves it false.
        wasPlaying = player.state == IPlayer.STATE_PAUSED
    }

    fun markDetached() {
        detached = true
    }

    fun recreatePlayer() {
        // The new player is not handed to ContinuePlayHelper until the next onResume.
        player = VideoPlayer()
        player.setReceiverGroup(receiverGroup)
    }

    /**
     * When showLoading is true and the same video is already in playback, source stays null and
     * the container is reattached without a new source.
     */
    fun playStatus(status: Status, showLoading: Boolean) {
        applyLayoutParams(status.video?.isPortrait() ?: false)
        val oldSource = player.getDataSource()
        val source: VideoDataSource?
        if (showLoading) {
            val newSource = if (oldSource == null) VideoDataSource(status, cid = data.commentCursor) else VideoDataSource(status, (oldSource as VideoDataSource).list, data.commentCursor)
            // Example: the player is playing video X and status is also X, so this is false and
            // the current playback is kept.
            sourceChanged = !player.isInPlaybackState() || oldSource == null || !(oldSource as VideoDataSource).isSameVideo(newSource)
            // only hand a new source to the player when the video actually changed
            source = if (sourceChanged) newSource else null
        } else {
            // This branch always builds a new source and leaves sourceChanged unchanged.
            source = if (oldSource == null) VideoDataSource(status, cid = data.commentCursor) else VideoDataSource(status, (oldSource as VideoDataSource).list, data.commentCursor)
        }
        DelayAction.getInstance().reset().addFactor(VideoInvalidFactor(mActivity, status, data.commentCursor)).setAction {
            if (source != null) {
                source.setData(VideoCacheManager.getProxyUrl(status.video!!.videoHdUrl))
            }
            player.attachContainer(container, source)
            if (mute) player.mute() else player.unmute()
        }.start()
    }

    fun handleVolumeKey(keyCode: Int): Boolean {
        // Only volume-up is consumed, and only while the layout is shown and the player is not
        // paused. All other keys return false.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && layout.isShown && player.state != IPlayer.STATE_PAUSED) {
            mute = false
            player.unmute()
            // Subscribers, including this segment's onEvent, apply the new global mute value.
            EventBusHelper.postEvent(VideoMuteEvent())
            return true
        }
        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoMuteEvent) {
        if (mute) player.mute() else player.unmute()
    }

    override fun onResume() {
        ContinuePlayHelper.setPlayer(player)
        orientationSensor?.enable()
        visibleCount--
        player.setReceiverGroup(receiverGroup)
        // attachPlayer always returns true, so it is called here for its side effects. The branch
        // depends only on fullscreenOpened and the playback state.
        if (fullscreenOpened && !player.isInPlaybackState() && attachPlayer()) {
            player.setDataSource(player.lastDataSource)
        } else if (fullscreenOpened && attachPlayer()) {
            // A paused player is left paused. Otherwise, playback that this segment paused is
            // resumed.
            if (player.state == IPlayer.STATE_PAUSED) {
                pauseIfPlaying()
            } else {
                resumeIfAutoPaused()
            }
        } else if (!fullscreenOpened) {
            if (wasPlaying) {
                wasPlaying = false
                pauseIfPlaying()
            } else {
                resumeIfAutoPaused()
            }
        }
        // Cleared on every onResume so the next fullscreen request from startFullscreen is not
        // blocked by the guard there.
        fullscreenOpened = false
    }

    override fun onPause() {
        orientationSensor?.disable()
        // Raising the count blocks auto-advance while the page is not resumed.
        visibleCount++
        if ((!detached || sourceChanged) && !fullscreenOpened) {
            pauseIfPlaying()
        }
        if (mFragment?.isRemoving == true || mActivity.isFinishing) {
            // The player is stopped and released only when this page changed the source.
            if (sourceChanged) {
                player.stop()
                player.release()
            }
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregisterEvent(this)
    }

    private fun resumeIfAutoPaused() {
        // All three conditions are required. Pauses made elsewhere, or a hidden layout, leave the
        // player as it is.
        if (layout.isShown && player.isInPlaybackState() && autoPaused) {
            autoPaused = false
            player.resume()
        }
    }

    private fun pauseIfPlaying() {
        // Already-paused or idle players are left alone, so autoPaused is not set for them.
        if (player.isInPlaybackState() && player.state != IPlayer.STATE_PAUSED) {
            autoPaused = true
            player.pause()
        }
    }

    private fun attachPlayer(): Boolean {
        player.attachContainer(container, null)
        if (mute) player.mute() else player.unmute()
        // Always returns true.
        return true
    }

    private fun startFullscreen(reverse: Boolean = false) {
        if (fullscreenOpened) return
        val status = data.status
        if (status != null) {
            val video = status.video
            // Nothing opens when the HD URL is null or empty, and fullscreenOpened stays false.
            if (!TextUtils.isEmpty(video?.videoHdUrl)) {
                fullscreenOpened = true
                ARouter.getInstance().build("/video/fullscreen").withSerializable("status", data.status).withString("cid", data.commentCursor).withBoolean("reverse", reverse).navigation(mActivity)
            }
        }
    }

    /**
     * Example: with list [A, B, C], status B gives C, and status C gives null. A status missing
     * from the list gives index −1, so A is returned. An empty list gives null.
     */
    private fun findNextStatus(): Status? {
        val list = data.statusList
        var next: Status? = null
        if (list != null) {
            var index = list.indexOf(data.status!!)
            if (index >= -1 && index < list.size - 1) {
                index++
                next = list[index]
            }
        }
        return next
    }
}
