/*
 * Draws a video player overlay with a poster image, a loading animation, a title and info row,
 * seek controls and a thin progress bar. It keeps that overlay in step with player events, timer
 * ticks and taps. The views are built in a(context), and every lateinit field is assigned only
 * there, so every other method relies on it having run first. a() resets the overlay and fills it
 * from the bound VideoDataSource. After that, onPlayerEvent, onTimerUpdate and onSingleTapUp
 * change visibility, and hideRunnable on the main handler swaps the controls for the thin progress
 * bar 3000 ms after the last scheduling.
 */
package com.weibo.xvideo.module.video.cover

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.kk.taurus.playerbase.entity.DataSource
import com.kk.taurus.playerbase.event.BundlePool
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.player.OnTimerUpdateListener
import com.kk.taurus.playerbase.receiver.BaseCover
import com.kk.taurus.playerbase.receiver.PlayerStateGetter
import com.kk.taurus.playerbase.touch.OnTouchGestureListener
import com.weibo.cd.base.util.DateUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.extend.ViewAnimator
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.util.formatCountChinese
import com.weibo.xvideo.util.getString

/**
 * A null onClickVideo makes taps toggle the controls instead. A null onClickMore hides the more
 * button. isShowVideoInfo set to false replaces the info row's shadows with the thin progress bar.
 * isFullscreen picks the back button and the exit-fullscreen icon.
 */
class ControllerCover(context: Context, private val onClickVideo: (() -> Unit)? = null, private val onShowFullscreen: (() -> Unit)? = null,
                      private val onControllerVisible: ((Boolean) -> Unit)? = null, private val isShowVideoInfo: Boolean = true,
                      private val isFullscreen: Boolean = false, private val onCloseFullscreen: (() -> Unit)? = null,
                      private val onClickMore: (() -> Unit)? = null, private val pageId: String) : BaseCover(context), OnTimerUpdateListener, OnTouchGestureListener {

    private lateinit var videoCover: ImageView
    private lateinit var loading: LottieAnimationView
    private lateinit var pause: ImageView

    private lateinit var titleLayout: View
    private lateinit var back: ImageView
    private lateinit var more: ImageView
    private lateinit var title: TextView

    private lateinit var infoLayout: LinearLayout
    private lateinit var shadowUp: ImageView
    private lateinit var shadowDown: ImageView
    private lateinit var duration: TextView
    private lateinit var split: TextView
    private lateinit var playCount: TextView

    private lateinit var seekLayout: LinearLayout
    private lateinit var currentTime: TextView
    private lateinit var totalTime: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var fullscreen: ImageView
    private lateinit var progressBar: ProgressBar

    /**
     * Set when the user releases the seek bar and cleared by the first group of player events.
     * While true, timer ticks are dropped so the bars do not jump back to the old position before
     * the seek completes.
     */
    private var seeking = false
    /**
     * Written only when a seek is requested. It keeps the last requested position and stays -1
     * until the first seek.
     */
    private var seekPosition = -1

    override fun getCoverLevel() = levelLow(20)

    override fun onReceiverBind() {
        super.onReceiverBind()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                // updateProgress sets seekBar.progress itself, which fires this listener with
                // fromUser false, so the guard keeps programmatic updates from re-entering it.
                if (fromUser) {
                    updateProgress(progress, seek.max)
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
                if (seek.progress < 0) return
                // The position is in the same units as seekBar.max, which updateProgress copies
                // from the player's duration.
                seekPosition = seek.progress
                seeking = true
                val data = BundlePool.obtain()
                data.putInt("int_data", seekPosition)
                requestSeek(data)
                // The controls stay on screen while the seek runs, and the completion events post
                // the hide again.
                mainHandler.removeCallbacks(hideRunnable)
                ActionTracker.trackEvent(pageId, "111")
            }
        })
    }

    override fun onReceiverUnBind() {
        super.onReceiverUnBind()
        mainHandler.removeCallbacks(hideRunnable)
        controllerShowAnimator?.cancel()
        controllerHideAnimator?.cancel()
        progressShowAnimator?.cancel()
        progressHideAnimator?.cancel()
    }

    /**
     * Keeps both bars on one scale. For example, progress 30000 with duration 120000 fills a
     * quarter of each bar, and the labels are formatted by DateUtil.formatDuration.
     */
    private fun updateProgress(progress: Int, duration: Int) {
        currentTime.text = DateUtil.formatDuration(progress)
        totalTime.text = DateUtil.formatDuration(duration)
        seekBar.max = duration
        seekBar.progress = progress
        progressBar.max = duration
        progressBar.progress = progress
    }

    /**
     * Used to suppress the spinner when buffering a video whose HD URL is already in
     * VideoCacheManager.
     */
    private fun isCurrentVideoCached(): Boolean {
        val dataSource = groupValue.get<DataSource>("data_source") as VideoDataSource
        return VideoCacheManager.isCached(dataSource.status.video?.videoHdUrl!!)
    }

    /**
     * The cover view is always made visible. The poster shows only if progress is still 0, so
     * buffering after playback started does not bring the poster back. When loading ends, pause
     * copies seekLayout's visibility, so it reappears only while the controls are shown.
     */
    private fun setLoading(isLoading: Boolean) {
        setCoverVisibility(View.VISIBLE)
        if (isLoading) {
            if (progressBar.progress == 0) {
                videoCover.visibility = View.VISIBLE
            }
            loading.visibility = View.VISIBLE
            loading.resumeAnimation()
            pause.visibility = View.GONE
        } else {
            videoCover.visibility = View.GONE
            loading.visibility = View.GONE
            loading.pauseAnimation()
            pause.visibility = seekLayout.visibility
        }
    }

    /**
     * The listed states count as inactive; every other state counts as active.
     */
    private fun isActiveState(getter: PlayerStateGetter) = when (getter.state) {
        -2, -1, 0, 1, 5, 6 -> false
        else -> true
    }

    /**
     * Resets the overlay to its idle look: title and info shown, seek controls and pause hidden,
     * both bars zeroed, poster visible. It then fills in the text and, for an active player,
     * restores the loading and pause state.
     */
    override fun onCoverAttachedToWindow() {
        super.onCoverAttachedToWindow()
        if (isFullscreen) {
            back.visibility = View.VISIBLE
            fullscreen.setImageResource(R.drawable.video_exit_fullscreen)
        } else {
            back.visibility = View.GONE
            fullscreen.setImageResource(R.drawable.video_fullscreen)
        }

        titleLayout.visibility = View.VISIBLE
        titleLayout.alpha = 1f
        infoLayout.visibility = View.VISIBLE
        seekLayout.visibility = View.GONE
        pause.visibility = View.GONE
        seekBar.progress = 0
        progressBar.visibility = View.GONE
        progressBar.progress = 0
        videoCover.visibility = View.VISIBLE
        if (onClickMore == null) {
            more.visibility = View.GONE
        } else {
            more.visibility = View.VISIBLE
        }

        val status = (groupValue.get<DataSource>("data_source") as VideoDataSource).status
        VideoUtil.loadCover(status.video, videoCover, 1)
        if (isShowVideoInfo) {
            title.text = status.buildDisplayText(context, title.textSize)
            // The status duration is multiplied by 1000 before formatting, so formatDuration is
            // fed milliseconds here.
            duration.text = DateUtil.formatDuration(status.video!!.duration * 1000)
            split.text = "|"
            playCount.text = getString(R.string.play_count).format(status.playCount.formatCountChinese())
        } else {
            // Without the info row, the thin progress bar is the only progress shown, so it starts
            // visible.
            progressBar.visibility = View.VISIBLE
            shadowUp.visibility = View.GONE
            shadowDown.visibility = View.GONE
        }

        // Cleared first so at most one hide is ever pending.
        mainHandler.removeCallbacks(hideRunnable)
        val playerStateGetter = playerStateGetter
        if (playerStateGetter != null) {
            if (isActiveState(playerStateGetter)) {
                // The spinner shows only while buffering an uncached video. The auto-hide on the
                // next branch uses the negation of this same condition.
                setLoading(playerStateGetter.isBuffering && !isCurrentVideoCached())
                // Selected means not playing, since 3 is the playing state.
                pause.isSelected = playerStateGetter.state != IPlayer.STATE_STARTED
                if (!playerStateGetter.isBuffering || isCurrentVideoCached()) {
                    mainHandler.postDelayed(hideRunnable, 3000)
                }
            }
            // Progress is synced whenever a getter exists, even for inactive states.
            updateProgress(playerStateGetter.currentPosition, playerStateGetter.duration)
        }
    }

    override fun onCreateCoverView(context: Context): View? {
        val view = View.inflate(context, R.layout.vw_video_controller, null)
        videoCover = view.findViewById(R.id.video_cover)

        pause = view.findViewById(R.id.pause)
        // With no getter, or any state other than 3, a tap resumes; only a playing video is
        // paused.
        pause.throttleClick {
            val getter = playerStateGetter
            if (getter == null || getter.state != IPlayer.STATE_STARTED) {
                requestResume(null)
            } else {
                requestPause(null)
            }
        }

        loading = view.findViewById(R.id.loading)

        titleLayout = view.findViewById(R.id.video_title_layout)
        back = view.findViewById(R.id.back)
        // back is hidden outside fullscreen by a(), and it acts only in fullscreen.
        back.throttleClick {
            if (isFullscreen) {
                onCloseFullscreen?.invoke()
            }
        }
        more = view.findViewById(R.id.more)
        more.throttleClick {
            onClickMore?.invoke()
        }
        title = view.findViewById(R.id.title)

        seekLayout = view.findViewById(R.id.video_seek_layout)
        currentTime = view.findViewById(R.id.current_time)
        totalTime = view.findViewById(R.id.total_time)
        seekBar = view.findViewById(R.id.seek_bar)
        fullscreen = view.findViewById(R.id.fullscreen)
        // The same button enters or exits fullscreen, depending on isFullscreen.
        fullscreen.throttleClick {
            if (isFullscreen) {
                onCloseFullscreen?.invoke()
            } else {
                onShowFullscreen?.invoke()
            }
        }

        infoLayout = view.findViewById(R.id.info_layout)
        shadowUp = view.findViewById(R.id.shadow_up)
        shadowDown = view.findViewById(R.id.shadow_down)
        duration = view.findViewById(R.id.duration)
        split = view.findViewById(R.id.split)
        playCount = view.findViewById(R.id.play_count)

        progressBar = view.findViewById(R.id.progress)
        return view
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        when (eventCode) {
            -99052, -99015, -99014, -99011, -99007 -> {
                setLoading(false)
                seeking = false
                mainHandler.removeCallbacks(hideRunnable)
                mainHandler.postDelayed(hideRunnable, 3000)
            }
            -99050, -99013, -99010, -99001 -> {
                // These events show the spinner and cancel the pending hide, so the controls do
                // not vanish during loading.
                setLoading(true)
                mainHandler.removeCallbacks(hideRunnable)
            }
            // the bundle carries the new player state; 3 means playing
            -99031 -> {
                pause.isSelected = bundle?.getInt("int_data") != 3
                mainHandler.removeCallbacks(hideRunnable)
                // While playing, timer updates are requested and the hide is scheduled. When
                // paused, the timer stops and the controls stay until tapped.
                if (!pause.isSelected) {
                    requestNotifyTimer()
                    mainHandler.postDelayed(hideRunnable, 3000)
                } else {
                    requestStopTimer()
                }
            }
            -99016 -> {
                // Hides the whole cover and fills both bars to their max.
                setCoverVisibility(View.GONE)
                seekBar.progress = seekBar.max
                progressBar.progress = progressBar.max
            }
        }
    }

    override fun onTimerUpdate(current: Int, duration: Int, bufferPercentage: Int) {
        // bufferPercentage is ignored; only position and duration reach the bars.
        if (seeking) return
        updateProgress(current, duration)
    }

    /**
     * Swaps the info row for the controls. It starts them at alpha 0 and fades them in over 300
     * ms, cancelling any earlier show animation.
     */
    private fun showController() {
        onControllerVisible?.invoke(true)
        controllerHideAnimator?.cancel()
        titleLayout.visibility = View.VISIBLE
        seekLayout.visibility = View.VISIBLE
        pause.visibility = View.VISIBLE
        infoLayout.visibility = View.GONE
        seekLayout.visibility = View.VISIBLE
        shadowDown.visibility = View.VISIBLE
        titleLayout.alpha = 0f
        seekLayout.alpha = 0f
        pause.alpha = 0f
        controllerShowAnimator?.cancel()
        controllerShowAnimator = ViewAnimator.animate(titleLayout, seekLayout, pause)
            .alpha(0f, 1f)
            .duration(300L)
            .build()
        controllerShowAnimator?.start()
    }

    /**
     * The fade starts from titleLayout's current alpha, so hiding during a fade-in continues from
     * the partial value. The views become GONE only when the animation stops.
     */
    private fun hideController() {
        onControllerVisible?.invoke(false)
        controllerHideAnimator?.cancel()
        controllerHideAnimator = ViewAnimator.animate(titleLayout, seekLayout, pause)
            .alpha(titleLayout.alpha, 0f)
            .duration(300L)
            .onStop {
                titleLayout.visibility = View.GONE
                seekLayout.visibility = View.GONE
                pause.visibility = View.GONE
            }.build()
        controllerHideAnimator?.start()
    }

    private var controllerShowAnimator: ViewAnimator? = null
    private var controllerHideAnimator: ViewAnimator? = null

    private var progressShowAnimator: ViewAnimator? = null
    private var progressHideAnimator: ViewAnimator? = null

    /**
     * Bound to the main looper, so hideRunnable always runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every scheduling site removes this runnable before posting it, so repeated taps or events
     * only push the deadline back.
     */
    private val hideRunnable = object : Runnable {
        override fun run() {
            mainHandler.removeCallbacks(this)
            hideController()
            showProgress()
        }
    }

    /**
     * Fades the bar out from its current alpha, and it is marked GONE only when the animation
     * stops.
     */
    private fun hideProgress() {
        progressHideAnimator?.cancel()
        progressHideAnimator = ViewAnimator.animate(progressBar)
            .alpha(progressBar.alpha, 0f)
            .duration(300L)
            .onStop { progressBar.visibility = View.GONE }
            .build()
        progressHideAnimator?.start()
    }

    private fun showProgress() {
        // Skips the fade when the bar is already visible, as it is from a() when isShowVideoInfo
        // is false.
        if (progressBar.visibility == View.VISIBLE) return
        progressBar.visibility = View.VISIBLE
        progressBar.alpha = 0f
        progressShowAnimator?.cancel()
        progressShowAnimator = ViewAnimator.animate(progressBar)
            .alpha(0f, 1f)
            .duration(300L)
            .build()
        progressShowAnimator?.start()
    }

    private fun isControllerVisible(): Boolean {
        // After a(), seekLayout is GONE, so this is false and the first tap shows the controls.
        return seekLayout.visibility == View.VISIBLE && progressBar.visibility == View.GONE
    }

    override fun onSingleTapUp(event: MotionEvent?) {
        // A supplied onClickVideo replaces toggling entirely. Otherwise, taps are ignored while
        // the spinner shows or the player has completed, stopped or failed.
        if (onClickVideo == null) {
            if (loading.visibility != View.VISIBLE) {
                val state = playerStateGetter?.state
                if (state == IPlayer.STATE_PLAYBACK_COMPLETE || state == IPlayer.STATE_STOPPED || state == IPlayer.STATE_ERROR) return
                toggleController()
            }
        } else {
            onClickVideo.invoke()
        }
    }

    private fun toggleController() {
        if (isControllerVisible()) {
            hideController()
            showProgress()
        } else {
            showController()
            hideProgress()
        }
        mainHandler.removeCallbacks(hideRunnable)
        // The auto-hide is rescheduled only while playing, so paused controls stay until tapped
        // again.
        if (!pause.isSelected) mainHandler.postDelayed(hideRunnable, 3000)
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float) {
    }

    override fun onPrivateEvent(eventCode: Int, bundle: Bundle?): Bundle? {
        return null
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {
    }

    override fun onDown(event: MotionEvent?) {
    }

    override fun onDoubleTap(event: MotionEvent?) {
    }

    override fun onEndGesture() {
    }

    companion object
}
