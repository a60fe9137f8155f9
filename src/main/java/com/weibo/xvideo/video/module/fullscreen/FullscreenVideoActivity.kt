/*
 * Shows one status full screen in landscape on the shared player from ContinuePlayHelper, passing
 * it the caller's list so playback continues from the previous screen. onCreate reads the intent,
 * builds the receiver group whose callbacks exit, find the next status, play a chosen one or
 * supply an advertise, and then starts the given status. Playing a status may page in more items
 * from the named BaseListDataSource. The exiting, pausedOnEnter and pausedByActivity flags are
 * shared by the lifecycle callbacks. Together they decide whether leaving or returning to this
 * screen pauses or resumes the player.
 */
package com.weibo.xvideo.video.module.fullscreen

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import com.alibaba.android.arouter.facade.annotation.Route
import com.kk.taurus.playerbase.entity.DataSource
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.receiver.ReceiverGroup
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.OrientationSensor
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.advertise.AdvertiseHelper
import com.weibo.xvideo.common.player.VideoPlayer
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.entity.Advertise
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.VideoMuteEvent
import com.weibo.xvideo.data.response.StatusListResponse
import com.weibo.xvideo.data.source.BaseListDataSource
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.VideoSourceManager
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.ContinuePlayHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.VideoInvalidFactor
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.module.video.receiver.ReceiverGroupHelper
import com.weibo.xvideo.module.video.receiver.VideoActionTrackerHelper
import com.weibo.xvideo.video.R
import com.weibo.xvideo.video.datasource.HomeVideoSource

/**
 * 视频全屏播放页
 */
@Route(path = "/video/fullscreen")
class FullscreenVideoActivity : BaseActivity() {

    /**
     * The status on screen. After onCreate it changes only inside a play action, and
     * findNextStatus and loadMoreIfNeeded use it to find their place in the list.
     */
    private var status: Status? = null
    private lateinit var cid: String
    private var source: String? = null
    private var dataSource: BaseListDataSource<Status, StatusListResponse>? = null
    private val player: VideoPlayer = ContinuePlayHelper.getPlayer()
    private lateinit var receiverGroup: ReceiverGroup
    private var orientationSensor: OrientationSensor? = null
    /**
     * Set before every deliberate finish so that onPause leaves the shared player running for the
     * screen being returned to.
     */
    private var exiting = false
    private var reverse = false
    /**
     * True when the player was already paused on entry. The first onResume then keeps playback
     * paused instead of resuming it.
     */
    private var pausedOnEnter = false
    /**
     * Marks a pause made by this activity, so resumePlayback never restarts a pause it did not
     * cause.
     */
    private var pausedByActivity = false
    private var advertise: Advertise? = null

    private val coverView: ImageView by bindView(R.id.video_cover)
    private val playButton: ImageView by bindView(R.id.play)
    private val containerLayout: FrameLayout by bindView(R.id.layout_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller picks which of the two landscape directions to open in.
        reverse = intent.getBooleanExtra("reverse", false)
        requestedOrientation = if (reverse)
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_fullscreen)
        status = intent.getSerializableExtra("status") as? Status
        // A missing cid becomes "1", so the emptiness check below rejects only a cid that is given
        // but empty.
        cid = intent.getStringExtra("cid") ?: "1"
        source = intent.getStringExtra("source")
        if (status == null || TextUtils.isEmpty(cid)) {
            ToastUtil.showResource(R.string.video_not_exist)
            finish()
            return
        }
        if (!TextUtils.isEmpty(source)) {
            dataSource = VideoSourceManager.getDataSource(source!!)
        }
        // The callbacks, in order: look up similar videos, exit, give the next status, play a
        // chosen status and maybe page, supply an advertise, and exit again.
        receiverGroup = ReceiverGroupHelper.createFullscreenGroup(this,
                getPageName(), { it: Status ->
            (dataSource as? HomeVideoSource)?.getSimilarVideo(this, it)
        }, {
            exiting = true
            finish()
        }, {
            findNextStatus()
        }, { it: Status ->
            playVideo(it)
            loadMoreIfNeeded()
        }, {
            refreshAdvertise()
            // The fetch is asynchronous, so this returns the advertise cached by an earlier fetch.
            // The refresh only affects later calls.
            advertise
        }, {
            exiting = true
            finish()
        })
        receiverGroup.getGroupValue().putBoolean("network_resource", true)
        player.setReceiverGroup(receiverGroup)
        status?.let { status ->
            playButton.throttleClick {
                // Keeps the current source's list so that next-status lookups still work after a
                // manual replay.
                val currentDataSource = player.getDataSource()
                val dataSource: DataSource = if (currentDataSource == null) {
                    VideoDataSource(status, cid = cid)
                } else {
                    VideoDataSource(status, (currentDataSource as VideoDataSource).list, cid)
                }
                // The play action runs through DelayAction, with VideoInvalidFactor for this
                // status and cid added to the reset shared instance.
                DelayAction.getInstance().reset()
                        .addFactor(VideoInvalidFactor(this@FullscreenVideoActivity, status, cid))
                        .setAction(object : Action {
                            override fun execute() {
                                dataSource.setData(VideoCacheManager.getProxyUrl(status.video!!.videoHdUrl))
                                player.attachContainer(containerLayout, dataSource)
                                VideoActionTrackerHelper.markAutoPlayOff(status.lid)
                            }
                        }).start()
            }
            VideoUtil.loadCover(status.video, coverView, 0)
            // state 4: playback is paused
            pausedOnEnter = player.state == IPlayer.STATE_PAUSED
            playVideo(status);
            loadMoreIfNeeded()
        }
        // Portrait leaves the page. Landscape switches the requested orientation only when the
        // sensed direction differs from the current one, and keeps reverse in step.
        orientationSensor = OrientationSensor(this, object : OrientationSensor.OnOrientationListener {
            override fun onPortrait(orientation: Int) {
                exiting = true
                finish()
            }

            override fun onLandscape(orientation: Int) {
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    if (!reverse) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        reverse = true
                    }
                } else {
                    if (reverse) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        reverse = false
                    }
                }
            }
        })
        // Fetched early so that an advertise may already be cached when the receiver group first
        // asks for one.
        refreshAdvertise()
    }

    private fun refreshAdvertise() {
        // Only the first returned item is used. An empty result keeps the previous advertise.
        AdvertiseHelper.fetchCompleteAD(this) {
            if (it.isNotEmpty()) {
                advertise = Advertise(it[0])
            }
        }
    }

    private fun findNextStatus(): Status? {
        val dataSource = player.getDataSource()
        // Starts from the player's list, but a paged source named by the intent takes priority.
        var list: List<Status?>? = (dataSource as? VideoDataSource)?.list
        this.dataSource?.let {
            list = it.list
        }
        list?.let {
            val index = it.indexOf(status)
            // With size 5, index 3 gives it[3 + 1]. Index 4, the last item, or -1, not found,
            // falls through to null.
            if (index in 0 until it.size - 1) {
                return it[index + 1]
            }
        }
        return null
    }

    private fun playVideo(status: Status) {
        if (isFinishing || isDestroyedCompat) {
            return
        }
        var dataSource: DataSource? = null
        val currentDataSource = player.getDataSource() as? VideoDataSource
        val tempDataSource = if (currentDataSource == null) {
            VideoDataSource(status, cid = cid)
        } else {
            VideoDataSource(status, currentDataSource.list, cid)
        }
        // When the same video is already in playback, dataSource stays null. The action then
        // passes null to play and only updates status.
        if (player.isInPlaybackState() && currentDataSource?.isSameVideo(tempDataSource) == true) {
            // ignore
        } else {
            dataSource = tempDataSource
        }
        val finalDataSource = dataSource
        DelayAction.getInstance().reset().addFactor(VideoInvalidFactor(this, status, cid)).setAction(object : Action {
            override fun execute() {
                finalDataSource?.let {
                    it.setData(VideoCacheManager.getProxyUrl(status.video!!.videoHdUrl))
                }
                player.attachContainer(containerLayout, finalDataSource)
                // Updated inside the action, so status moves to the new item only once the gated
                // action runs.
                this@FullscreenVideoActivity.status = status
            }
        }).start()
    }

    private fun loadMoreIfNeeded() {
        dataSource?.let {
            val list = it.list
            val index = list.indexOf(status)
            // Asks for the next page when the current item is among the last three. For example,
            // size 10 and index 7 gives 7 >= 7. A missing status, index -1, triggers this only for
            // lists of two or fewer items.
            if (index >= list.size - 3) {
                it.request(true)
            }
        }
    }

    override fun onBackPressed() {
        exiting = true
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume up while resumed and muted turns sound back on and broadcasts VideoMuteEvent so
        // other screens follow.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && isResumed && !player.isSoundOn()) {
            mute = false
            EventBusHelper.postEvent(VideoMuteEvent())
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun resumePlayback() {
        if (isResumed) {
            // Resumes only when this activity made the pause, and clears the flag so that a later
            // resume does nothing.
            if (player.isInPlaybackState() && pausedByActivity) {
                pausedByActivity = false
                player.resume()
            }
        }
    }

    private fun pausePlayback() {
        // state 4: playback is already paused
        if (player.isInPlaybackState() && player.state != IPlayer.STATE_PAUSED) {
            pausedByActivity = true
            player.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        orientationSensor?.enable()
        // Re-attaches this page's receivers, since the shared player may have been given another
        // group while this page was in the background.
        player.setReceiverGroup(receiverGroup)
        // Applies the entry pause once in place of resuming.
        if (pausedOnEnter) {
            pausedOnEnter = false
            pausePlayback()
            return
        }
        resumePlayback()
    }

    override fun onPause() {
        super.onPause()
        orientationSensor?.disable()
        // A deliberate exit leaves playback running so the returning screen can continue it.
        if (!exiting) {
            pausePlayback()
        }
    }

    override fun getPageName(): String {
        return "1031"
    }
}
