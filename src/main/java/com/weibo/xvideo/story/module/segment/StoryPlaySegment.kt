/*
 * Plays one story video inside a fragment. It loads the cover image, prepares a TextureVideoView
 * through a cache proxy URL, and decides whether to start from the fragment's visibility, the
 * network type and PlayModeHelper's mode. Resume, becoming visible, the prepared callback and taps
 * all go through requestPlay. requestPlay marks readyToPlay and then either asks the user with a
 * dialog on mobile networks or calls startOrLoadVideo. startOrLoadVideo sets the data source
 * behind a validity check, or resumes from the saved watch position. Progress, completion and
 * visibility changes feed the action trackers, a server play report and a coin reward request, and
 * the shared mute flag is kept in sync through VideoMuteEvent.
 */
package com.weibo.xvideo.story.module.segment

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import cn.ezandroid.ezpermission.Permission
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.glide.RequestListenerImpl
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.Spanny
import com.weibo.cd.base.view.ScalableTextureView
import com.weibo.cd.base.view.TextureVideoView
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriberExt
import com.weibo.xvideo.common.report.ActionReporter
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.VideoMuteEvent
import com.weibo.xvideo.extend.ViewAnimator
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.config.ConfigManager
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.ApiService
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.PlayModeHelper
import com.weibo.xvideo.module.video.VideoInvalidFactor
import com.weibo.xvideo.module.video.manager.StoryPreloadManager
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.module.video.receiver.VideoCoinReceiver
import com.weibo.xvideo.module.video.receiver.VideoProgressReceiver
import com.weibo.xvideo.story.R
import com.weibo.xvideo.story.data.StoryDetailData
import com.weibo.xvideo.story.data.event.DownloadNextVideoEvent
import com.weibo.xvideo.story.data.event.PlayNextVideoEvent
import com.weibo.xvideo.story.view.VideoProgressBar
import com.weibo.xvideo.util.getFormattedString
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs

/**
 * Segment holding per-video playback state. It registers itself on the EventBus in init and
 * unregisters only in onDestroy, so every instance must be destroyed to stop receiving
 * VideoMuteEvent.
 */
class StoryPlaySegment(
    activity: BaseActivity,
    fragment: BaseFragment,
    data: StoryDetailData
) : BaseSegment<StoryDetailData>(activity, fragment, data) {

    private val videoView: TextureVideoView =
        mFragment.findViewById(R.id.video)
    private val coverView: ImageView =
        mFragment.findViewById(R.id.cover)
    private val playIcon: ImageView =
        mFragment.findViewById(R.id.play)
    private val volumeIcon: ImageView =
        mFragment.findViewById(R.id.volume)
    private val progressBar: VideoProgressBar =
        mFragment.findViewById(R.id.progressbar)
    private val loadAnimView: View =
        mFragment.findViewById(R.id.load_anim)

    /**
     * Handler bound to the constructing thread's looper. onDestroy removes all of its callbacks,
     * so the delayed cover hide cannot run after the segment is gone.
     */
    private val mainHandler = Handler()
    /**
     * Reused for each data-source load. startOrLoadVideo resets it before adding the validity
     * factor and the initVideo action.
     */
    private val delayAction = DelayAction.create()

    /**
     * Holds the looping load animation started by showLoadAnim, and hideLoadAnim cancels it.
     */
    private var animator: ViewAnimator? = null
    /**
     * Built lazily on the first mobile-network prompt and reused afterwards. onDestroy cancels it.
     */
    private var alertDialog: SimpleAlertDialog? = null
    /**
     * Throttles the network check inside the load animation to at most once per second.
     */
    private var lastLoadTipTime = 0L
    /**
     * Used as the watched-millisecond threshold in the progress listener. trackProgress fires once
     * the position exceeds startPosition by more than 3000.
     */
    private val hideDelayMs = 3000

    /**
     * 进度是否上报过
     */
    private var progressReported = false

    /**
     * 视频是否计数过
     */
    private var viewCounted = false

    /**
     * 视频是否已经准备好播放
     */
    private var readyToPlay = false

    /**
     * 是否正在请求观看奖励
     */
    private var coinRequesting = false

    /**
     * 视频播放开始位置
     */
    private var startPosition = 0

    /**
     * 是否手动点击播放
     */
    private var manualStart = false

    /**
     * 未完成的计数, 大于0时播放结束不发送播放下一个事件
     */
    private var pendingRequests = 0

    /**
     * The counter is not clamped. Any value at or below zero lets completion post
     * PlayNextVideoEvent, so increases and decreases must be paired by callers.
     */
    fun adjustPendingRequests(increase: Boolean) {
        if (increase) pendingRequests++ else pendingRequests--
    }

    /**
     * The cover starts as CENTER_INSIDE until the loaded bitmap's size is known. status.video must
     * be non-null, because the !! here throws otherwise.
     */
    init {
        coverView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        Glide.with(activity).asBitmap().load(VideoUtil.getOriginalUrl(data.status.video!!.imageUrl))
            .apply(RequestOptions().placeholder(R.drawable.shape_cover))
            .listener(object : RequestListenerImpl<Bitmap> {
                override fun onComplete(o: Bitmap?, target: Target<Bitmap>?) {
                    val bitmap = o as Bitmap?
                    bitmap?.run {
                        if (bitmap.width != 0 && bitmap.height != 0) {
                            // Tall images are cropped to fill. A 1080x1920 bitmap gives 1920 >
                            // 1620, so CENTER_CROP is used, while a 1080x1080 bitmap gets
                            // FIT_CENTER. A zero dimension keeps the previous scale type.
                            if (bitmap.height > bitmap.width * 1.5f) {
                                coverView.scaleType = ImageView.ScaleType.CENTER_CROP
                            } else {
                                coverView.scaleType = ImageView.ScaleType.FIT_CENTER
                            }
                        }
                    }
                }
            })
            .transition(BitmapTransitionOptions.withCrossFade())
            .into(coverView)
        // A prepared video does not start on its own. The prepared listener routes through
        // requestPlay, so the visibility and network rules still apply.
        videoView.setStartWhenReady(false)

        videoView.setOnPreparedListener {
            // Uses the same 1.5 height-to-width rule as the cover, applied to the video surface.
            if (it.videoHeight != 0 && it.videoWidth != 0) {
                if (it.videoHeight > it.videoWidth * 1.5f) {
                    videoView.setScaleType(ScalableTextureView.ScaleType.CENTER_CROP)
                } else {
                    videoView.setScaleType(ScalableTextureView.ScaleType.CENTER)
                }
            }
            // Passing true keeps the play and volume icons hidden, because playback is requested
            // right after.
            hideLoadAnim(true)
            requestPlay(false)
            // The bar's max is the duration in milliseconds. When the status has no duration (<=
            // 0), it is filled in seconds by integer division, so 15400 ms becomes 15.
            progressBar.setMax(videoView.duration.toLong())
            if (data.status.video!!.duration <= 0) {
                data.status.video!!.duration = videoView.duration / 1000
            }
        }
        // The view asks isPlayable to learn whether it is allowed to play.
        videoView.setVisibilitySensor { isPlayable }
        // On error, hides the animation and shows the icons, toasts only when offline, and shows
        // the cover again. Returning true marks the error handled.
        videoView.setOnErrorListener { _, _, _ ->
            hideLoadAnim(false)
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                ToastUtil.showResource(R.string.error_network)
            }
            coverView.visibility = View.VISIBLE
            true
        }
        videoView.setOnInfoListener { _, _, _ ->
            if (coverView.visibility == View.VISIBLE) {
                // The hide is posted on mainHandler with a 200 ms delay, so onDestroy can drop it.
                mainHandler.postDelayed({
                    coverView.visibility = View.GONE
                }, 200)
            }
            true
        }
        // Reapplies the 1.5 ratio rule whenever the video reports a new size.
        videoView.setOnVideoSizeChangedListener { _, width, height ->
            if (height > width * 1.5f) {
                videoView.setScaleType(ScalableTextureView.ScaleType.CENTER_CROP)
            } else {
                videoView.setScaleType(ScalableTextureView.ScaleType.CENTER)
            }
        }
        videoView.setOnProgressUpdateListener { _, newProgress ->
            try {
                progressBar.progress = newProgress
                VideoProgressReceiver.recordWatchProgress(data.status, newProgress.toInt())
                var position = newProgress
                // Once past 900 ms, the view counts as watched. setUserVisibleHint checks this
                // flag before sending a play-end report.
                if (viewCounted.not() && position > 900) {
                    viewCounted = true
                }
                // With startPosition 5000, trackProgress fires the first time the position passes
                // 8000. The flag is reset only on completion.
                if (progressReported.not() && position - startPosition > hideDelayMs) {
                    progressReported = true
                    trackProgress()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        videoView.throttleClick {
            // Taps are throttled and posted, then handled by checkPlayRunnable.
            videoView.post(checkPlayRunnable)
        }
        volumeIcon.throttleClick {
            // Flips the shared mute flag and applies it locally, then broadcasts it so every
            // registered segment, this one included, syncs through onEvent.
            mute = mute.not()
            if (mute) {
                applyMute()
            } else {
                applyUnmute()
            }
            EventBusHelper.postEvent(VideoMuteEvent())
        }
        // Applies the current global mute before registering for later changes.
        syncMuteState()
        EventBusHelper.registerEvent(this@StoryPlaySegment)
    }

    private fun showLoadAnim() {
        progressBar.progress = 0L
        // The animation is skipped only when storage permission is granted and the HD URL is
        // already cached. The progress bar is reset in either case.
        val hasPermission = Permission(*Permission.STORAGE).available(mActivity)
        if (hasPermission && VideoCacheManager.isCached(mData.status.video!!.videoHdUrl)) {
            return
        }
        loadAnimView.visibility = View.VISIBLE
        // A 500 ms scale and alpha pulse that repeats forever. Its per-frame callback checks the
        // network at most once per second and stops the player when offline. Stopping calls
        // hideLoadAnim, which cancels this animator.
        animator = ViewAnimator
            .animate(loadAnimView)
            .scale(0.5f, 1f)
            .alpha(0f, 1f, 0f).duration(500)
            .custom({ _, _ ->
                if (System.currentTimeMillis() - lastLoadTipTime > 1000) {
                    lastLoadTipTime = System.currentTimeMillis()
                    if (!NetworkUtil.isNetworkAvailable(mActivity)) {
                        ToastUtil.showResource(R.string.error_network)
                        stopPlayer()
                    }
                }
            }, 0f, 1f)
            .repeatCount(ValueAnimator.INFINITE)
            .repeatMode(ValueAnimator.RESTART)
            .start()
    }

    private fun hideLoadAnim(isClick: Boolean) {
        loadAnimView.visibility = View.GONE
        animator?.cancel()
        // With isClick true, the icons keep whatever visibility they had. With false, they are
        // shown so the user can start playback by hand.
        if (!isClick) {
            // 未准备好播放时展示播放按钮
            playIcon.visibility = View.VISIBLE
            volumeIcon.visibility = View.VISIBLE
        }
    }

    private fun applyUnmute() {
        videoView.setVolume(1.0f)
        volumeIcon.isSelected = false
    }

    private fun applyMute() {
        videoView.setVolume(0.0f)
        volumeIcon.isSelected = true
    }

    private fun syncMuteState() {
        if (mute) applyMute() else applyUnmute()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoMuteEvent) {
        if (mute) applyMute() else applyUnmute()
    }

    override fun setUserVisibleHint(z: Boolean) {
        super.setUserVisibleHint(z)
        // When hidden, the player pauses. If the 900 ms mark was passed, it sends one play-end
        // report and saves the position, then clears viewCounted so the same view is not reported
        // again.
        if (z.not()) {
            pausePlayer()
            if (viewCounted) {
                viewCounted = false
                reportPlayEnd()
                VideoProgressReceiver.recordWatchProgress(mData.status, videoView.currentPosition)
            }
        } else {
            // When shown, the preload for this URL is cancelled before playback is requested. The
            // !! throws if the status has no video.
            StoryPreloadManager.cancel(mData.status.video?.videoHdUrl!!)
            requestPlay(false)
        }
    }

    /**
     * Public entry point for playback that the user did not start by hand.
     */
    fun playIfReady() {
        requestPlay(false)
    }

    private fun requestPlay(isManualStart: Boolean) {
        // readyToPlay is set even when the fragment is not playable. That lets a later
        // startOrLoadVideo call, for example from the dialog, pass its readiness check.
        readyToPlay = true
        if (isPlayable.not()) {
            return
        }
        // Branches: on Wi-Fi, play in normal mode. On mobile, stop in single mode, play silently
        // in loop mode, or otherwise ask with a dialog. With neither, play only from cache.
        if (NetworkUtil.isWifi(mActivity)) {
            // wifi环境自动播放
            PlayModeHelper.setCurrentMode(PlayModeHelper.modeNormal)
            startOrLoadVideo(isManualStart)
        } else if (NetworkUtil.getNetworkType(mActivity) == "mobile") {
            // 4G环境
            if (PlayModeHelper.currentMode == PlayModeHelper.modeSingle) {
                // 单一模式停止播放
                hideLoadAnim(false)
                return
            }
            if (PlayModeHelper.currentMode == PlayModeHelper.modeLoop) {
                // 循环播放模式自动播放不提示
                startOrLoadVideo(false)
            } else {
                // Later calls reuse this dialog, so its right button uses the isManualStart value
                // from the call that built it.
                if (alertDialog == null) {
                    alertDialog = SimpleAlertDialog.createBuilder(mActivity)
                        .setMessage(R.string.video_play_net_tips)
                        .setCancelable(false)
                        .setLeftButton(R.string.no_auto_play) { dialog, _ ->
                            dialog.dismiss()
                            PlayModeHelper.setCurrentMode(PlayModeHelper.modeSingle)
                            hideLoadAnim(false)
                        }
                        .setRightButton(R.string.auto_play) { dialog, _ ->
                            dialog.dismiss()
                            PlayModeHelper.setCurrentMode(PlayModeHelper.modeLoop)
                            startOrLoadVideo(isManualStart)
                        }
                        .create()
                }
                if (alertDialog!!.isShowing.not()) {
                    alertDialog!!.show()
                }
                // The player stays paused while the dialog waits for a choice.
                pausePlayer()
            }
        } else {
            // 无网络时按是否有缓存处理
            if (VideoCacheManager.isCached(mData.status.video!!.videoHdUrl)) {
                // 缓存存在检查单一模式, 并强制自动播放
                if (PlayModeHelper.currentMode == PlayModeHelper.modeSingle) {
                    hideLoadAnim(false)
                } else {
                    PlayModeHelper.setCurrentMode(PlayModeHelper.modeNormal)
                    startOrLoadVideo(isManualStart)
                }
            } else {
                // 无缓存提示网络错误
                ToastUtil.showResource(R.string.error_network)
                hideLoadAnim(false)
                // Resets single mode to normal, so the next attempt after the network error is not
                // blocked by it.
                if (PlayModeHelper.currentMode == PlayModeHelper.modeSingle) {
                    PlayModeHelper.setCurrentMode(PlayModeHelper.modeNormal)
                }
            }
        }
    }

    /**
     * Shows the loading state and hides the icons, then points the player at VideoCacheManager's
     * proxy for the HD URL. Looping is off, so completion fires and replay is done by hand.
     */
    private fun initVideo() {
        showLoadAnim()
        playIcon.visibility = View.GONE
        volumeIcon.visibility = View.GONE
        videoView.setDataSource(
            mActivity,
            Uri.parse(
                VideoCacheManager.getProxyUrl(
                    mData.status.video!!.videoHdUrl
                )
            )
        )
        videoView.setLooping(false)
        // On completion: progressReported is cleared so trackProgress can fire again, and the end
        // is reported. If still playable, saved progress is cleared, a replay is tracked, a coin
        // is requested, playback restarts from 0, and PlayNextVideoEvent is posted only when there
        // are no pending requests.
        videoView.setOnCompletionListener {
            progressReported = false
            reportPlayEnd()
            if (isPlayable) {
                VideoProgressReceiver.removeProgressState(mData.status.lid)

                // 上报用户行为
                trackReplay()
                // 重新请求观看奖励
                reportView(mData.status, {
                    // Elvis binds tighter than the comparison, so a null amount counts as 0 and no
                    // toast is shown. coinRequesting is cleared on both success and failure.
                    if (it ?: 0 > 0) {
                        showViewToast(it!!)
                        VideoCoinReceiver.addViewed(mData.status.lid.toString())
                    }
                    coinRequesting = false
                }) {
                    coinRequesting = false
                }

                // 开始重新播放视频
                startPosition = 0
                videoView.seekTo(0)
                videoView.play()

                trackPlayNext()
                if (pendingRequests <= 0) {
                    EventBusHelper.postEvent(PlayNextVideoEvent(pageId))
                }
            }
        }
    }

    private fun startOrLoadVideo(isManualStart: Boolean) {
        // Plays only when the fragment is playable, the player is idle and requestPlay has run.
        if (isPlayable.not()) return
        if (videoView.isPlaying) return
        if (readyToPlay.not()) return
        this.manualStart = isManualStart
        // With no data source set, initVideo runs through the DelayAction only after
        // VideoInvalidFactor passes. That factor's callback shows the invalid-video toast.
        if (needsDataSource) {
            delayAction.reset()
                .addFactor(
                    VideoInvalidFactor(
                        mActivity,
                        mData.status,
                        "2"
                    ) { ToastUtil.showResource(R.string.video_invalid) })
                .setAction(object : Action {
                    override fun execute() {
                        initVideo()
                    }
                })
                .start()
        } else {
            playIcon.visibility = View.GONE
            volumeIcon.visibility = View.GONE
            videoView.play()
            // Resumes from the saved watch time. That value becomes the base for the progress
            // threshold and the play-end length.
            startPosition = VideoProgressReceiver.getWatchedTime(mData.status.lid)
            videoView.seekTo(startPosition)

            trackPlayNext()
            // 当前视频已缓存时开始下载下一个
            val cachedNext = VideoCacheManager.isCached(mData.status.video!!.videoHdUrl);
            // Sends DownloadNextVideoEvent only when the current video's HD URL is already cached.
            if (cachedNext) {
                EventBusHelper.postEvent(DownloadNextVideoEvent(pageId))
            }
        }
    }

    private val isPlayable: Boolean
        get() = mFragment.userVisibleHint && !mFragment.isHidden && mFragment.isResumed && isParentVisible()

    private fun isParentVisible(): Boolean {
        val parent = mFragment.parentFragment
        if (parent != null) {
            return parent.userVisibleHint && !parent.isHidden && parent.isResumed
        }
        return true
    }

    private val needsDataSource: Boolean
        get() = videoView.isDataSourceSet.not()

    private fun pausePlayer() {
        videoView.pause()
    }

    private fun stopPlayer() {
        // Resets the player so it needs a new data source. hideLoadAnim(false) shows the icons
        // again.
        hideLoadAnim(false)
        videoView.reset()
    }

    private fun releasePlayer() {
        // Frees the player entirely. It is used only from onDestroy.
        hideLoadAnim(false)
        videoView.release()
    }

    override fun onResume() {
        super.onResume()
        requestPlay(false)
    }

    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    override fun onDestroy() {
        // Cleanup: release the player, cancel the dialog, unregister from the EventBus, clear
        // pending handler posts, then cancel the preload.
        super.onDestroy()
        releasePlayer()
        alertDialog?.cancel()
        EventBusHelper.unregisterEvent(this@StoryPlaySegment)
        mainHandler.removeCallbacksAndMessages(null)

        // 取消预加载
        StoryPreloadManager.cancel(mData.status.video?.videoHdUrl!!)
    }

    private val checkPlayRunnable = Runnable {
        // An unprepared video while offline only toasts. Otherwise a tap on an idle player
        // switches to loop mode and requests a manual start, and a tap on a playing one pauses it
        // and shows the icons.
        if (videoView.isVideoPrepared().not() && NetworkUtil.isNetworkAvailable(activity).not()) {
            hideLoadAnim(false)
            ToastUtil.showResource(R.string.error_network)
        } else {
            if (videoView.isPlaying.not()) {
                // 手动点击视频切换到循环模式
                PlayModeHelper.setCurrentMode(PlayModeHelper.modeLoop)
                requestPlay(true)
            } else {
                pausePlayer()
                playIcon.visibility = View.VISIBLE
                volumeIcon.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The three tracker events share the same params. Any network other than Wi-Fi is reported as
     * "4G".
     */
    private fun trackReplay() {
        val pageId = this.pageId
        val params = mapOf(
            "play_net" to (if (NetworkUtil.isWifi(mActivity)) "wifi" else "4G"),
            "cid" to "2",
            "source" to (mData.status.source ?: "")
        )
        ActionTracker.trackEvent(pageId, "105", params)
    }

    private fun trackProgress() {
        val pageId = this.pageId
        val params = mapOf(
            "play_net" to (if (NetworkUtil.isWifi(mActivity)) "wifi" else "4G"),
            "cid" to "2",
            "source" to (mData.status.source ?: "")
        )
        ActionTracker.trackEvent(pageId, "104", params)
    }

    private fun trackPlayNext() {
        val pageId = this.pageId
        val params = mapOf(
            "play_net" to (if (NetworkUtil.isWifi(mActivity)) "wifi" else "4G"),
            "cid" to "2",
            "source" to (mData.status.source ?: ""),
            "auto_play_next" to "no" // 列表没有自动播放下一个
        )
        ActionTracker.trackEvent(pageId, "103", params)
    }

    private fun reportPlayEnd() {
        val status = mData.status
        val video = status.video ?: return
        val timestamp = videoView.currentPosition
        // Length is the distance from the resume point, so resuming at 5000 and ending at 9000
        // gives 4000.
        var length = timestamp - startPosition
        // Treated as a full play when timestamp lands within 1000 ms of the duration in ms. With
        // a 15 s video, a timestamp of 14500 gives |15000 - 14500| = 500, so length becomes 15000.
        // startPosition does not shift this window because timestamp is an absolute position.
        if (abs(video.duration * 1000 - timestamp) < 1000) {
            // 进度和时长差离1秒之内, 算完成
            length = video.duration * 1000
        }
        // The tracker gets the length converted to seconds as a float, while the server report
        // below gets whole seconds.
        val params = mapOf(
            "play_time" to NumberUtil.number(length / 1000f, 3),
            "cid" to "2",
            "play_net" to (if (NetworkUtil.isWifi(mActivity)) "wifi" else "4G"),
            "user_id" to (if (LoginManager.isLoggedIn()) LoginManager.getUid().toString() else AppUtil.getDeviceId()),
            "authorid" to status.user.uid.toString(),
            "mid" to status.lid.toString(),
            "objectid" to status.sid,
            "object_duration" to NumberUtil.number(video.duration.toFloat(), 3),
            "mute" to (if (mute) "1" else "0"),
            "isautoplay" to (if (manualStart) "0" else "1"),
            "source" to (status.source ?: "")
        )
        ActionTracker.trackEvent(pageId, "106", params)

        // A play of 600 ms becomes 1000 and reports 1 second. A play of 400 ms stays as it is and
        // reports 0 by integer division.
        if (501 <= length && 999 >= length) {
            // 播在501~999毫秒，上送1000毫秒
            length = 1000
        }
        val progress = length / 1000
        // 上报用户行为服务端
        ActionReporter.reportPlay(status, progress, video.duration, "vertical")
    }

    private fun reportView(status: Status, onSuccess: (Int?) -> Unit, onFailed: () -> Unit) {
        // The request is skipped, calling onFailed, when bonuses are off, the device is offline, a
        // request is already running, the user is logged out, this lid was already viewed, or a
        // coin is pending.
        if (ConfigManager.isBonusEnabled().not() || NetworkUtil.isNetworkAvailable(BaseApplication.instance).not()
            || coinRequesting || LoginManager.isLoggedIn().not() || VideoCoinReceiver.isViewed(mData.status.lid.toString())
            || VideoCoinReceiver.coinPending
        ) {
            onFailed()
            return
        }
        // The flag is set here but only cleared by the callers' callbacks, so each caller must
        // reset it on both paths.
        coinRequesting = true
        ApiService.api.viewStatus(status.lid, 2)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(
                HttpResultSubscriberExt(
                    onSuccess = { onSuccess(it) },
                    onFailed = {
                        if (it.errorCode == ErrorCode.INVALID_DATA) {
                            // INVALID_DATA sets the shared coinPending flag, which makes every
                            // later reportView call skip.
                            VideoCoinReceiver.coinPending = true
                        }
                        onFailed()
                    },
                    key = "coin"
                )
            )
    }

    private fun showViewToast(viewStatus: Int) {
        // Builds a gold-coin icon span, a space, then the view_story string formatted with the
        // reward amount.
        ToastUtil.showText(
            Spanny().appendWithSpans("", ImageSpan(BaseApplication.instance, com.weibo.xvideo.base.R.drawable.toast_icon_gold_s))
                .append(" ").append(getFormattedString(com.weibo.xvideo.base.R.string.view_story, viewStatus))
        )
    }
}
