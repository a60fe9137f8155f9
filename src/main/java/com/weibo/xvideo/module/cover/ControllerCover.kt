/*
 * Drives a video player's on-screen controls: a cover image and loading animation, a title bar, a
 * seek row with times and a fullscreen toggle, an info row with duration and play count, and a
 * thin progress bar. a(context) must run before a(), onReceiverBind() or any other method, since
 * it assigns every lateinit view field; a() then resets the views for the current data source, and
 * player events, timer ticks and taps drive them afterwards. The controls and the thin progress
 * bar alternate, so showing one fades the other out. A main-thread handler posts hideRunnable to
 * hide the controls 3000 ms later, but only while playback is not paused. The seeking flag, set
 * when a seek-bar drag ends, keeps timer ticks off the bars until the first group of player events
 * clears it.
 */
package com.weibo.xvideo.module.cover

import android.app.Activity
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
import com.kk.taurus.playerbase.player.OnTimerUpdateListener
import com.kk.taurus.playerbase.receiver.BaseCover
import com.kk.taurus.playerbase.receiver.PlayerStateGetter
import com.kk.taurus.playerbase.touch.OnTouchGestureListener
import com.weibo.cd.base.util.DateUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.video.VideoCacheManager
import com.weibo.xvideo.common.video.VideoDataSource
import com.weibo.xvideo.extend.ViewAnimator
import com.weibo.xvideo.extend.clicks
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.util.formatCount
import com.weibo.xvideo.util.getString

/**
 * onClickVideo, when set, replaces the tap-to-toggle behaviour entirely. isShowVideoInfo false
 * shows the thin progress bar from the start and hides both shadows. isFullscreen swaps the
 * fullscreen icon and shows back, and it makes back, the fullscreen button and the -99016 event
 * finish the Activity.
 */
class ControllerCover(
    context: Context,
    private val onClickVideo: (() -> Unit)? = null,
    private val onShowFullscreen: (() -> Unit)? = null,
    private val onControllerVisible: ((Boolean) -> Unit)? = null,
    private val isShowVideoInfo: Boolean = true,
    private val isFullscreen: Boolean = false,
    private val onCloseFullscreen: (() -> Unit)? = null

) : BaseCover(context), OnTimerUpdateListener, OnTouchGestureListener {
    companion object {

    }


    private lateinit var videoCover: ImageView
    private lateinit var pause: ImageView
    private lateinit var loading: LottieAnimationView
    /**
     * Kept so each showProgress call can cancel the previous fade-in before starting a new one.
     */
    private var progressAnimator: ViewAnimator? = null

    private lateinit var titleLayout: View
    private lateinit var back: ImageView
    private lateinit var title: TextView

    private lateinit var seekLayout: LinearLayout
    private lateinit var currentTime: TextView
    private lateinit var totalTime: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var fullscreen: ImageView

    private lateinit var infoLayout: LinearLayout
    private lateinit var shadowUp: ImageView
    private lateinit var shadowDown: ImageView
    private lateinit var duration: TextView
    private lateinit var split: TextView
    private lateinit var playCount: TextView

    private lateinit var progressBar: ProgressBar
    /**
     * True from the end of a seek-bar drag until one of the first event group in onPlayerEvent
     * resets it; onTimerUpdate does nothing while it is set.
     */
    private var seeking = false

    private var hideControllerAnimator: ViewAnimator? = null
    private var showControllerAnimator: ViewAnimator? = null
    private var hideProgressAnimator: ViewAnimator? = null

    /**
     * Stays -1 until the first drag ends, then holds the last position sent with requestSeek.
     */
    private var seekPosition = -1

    /**
     * Fades from the current alpha rather than from 1, so a half-finished fade-in fades out
     * without a jump. The views become GONE only in onStop, after the fade.
     */
    private fun hideController() {
        onControllerVisible?.invoke(false)
        hideControllerAnimator?.cancel()
        hideControllerAnimator = ViewAnimator.animate(titleLayout, seekLayout, pause)
            .alpha(titleLayout.alpha, 0f).duration(300).onStop {
                titleLayout.visibility = View.GONE
                seekLayout.visibility = View.GONE
                pause.visibility = View.GONE
            }.build().apply { start() }
    }

    /**
     * Besides the three controls, this swaps the info row out and shows the lower shadow. Alphas
     * are reset to 0 so the fade always starts from transparent.
     */
    private fun showController() {
        onControllerVisible?.invoke(true)
        hideControllerAnimator?.cancel()
        titleLayout.visibility = View.VISIBLE
        seekLayout.visibility = View.VISIBLE
        pause.visibility = View.VISIBLE

        infoLayout.visibility = View.GONE
        seekLayout.visibility = View.VISIBLE
        shadowDown.visibility = View.VISIBLE

        titleLayout.alpha = 0f
        seekLayout.alpha = 0f
        pause.alpha = 0f
        showControllerAnimator?.cancel()
        showControllerAnimator = ViewAnimator.animate(titleLayout, seekLayout, pause)
            .alpha(0f, 1f).duration(300).build().apply { start() }
    }

    private fun hideProgress() {
        hideProgressAnimator?.cancel()
        hideProgressAnimator = ViewAnimator.animate(progressBar)
            .alpha(progressBar.alpha, 0f).duration(300).onStop {
                progressBar.visibility = View.GONE
            }.build().apply { start() }
    }

    private fun showProgress() {
        // Returning early means repeated calls, such as hideRunnable firing after a tap already
        // showed the bar, do not restart the fade from 0.
        if (progressBar.visibility == View.VISIBLE) {
            return
        }
        progressBar.visibility = View.VISIBLE
        progressBar.alpha = 0f
        progressAnimator?.cancel()
        progressAnimator = ViewAnimator.animate(progressBar)
            .alpha(0f, 1f).duration(300).build().apply { start() }
    }

    private fun isControllerVisible(): Boolean {
        // Both conditions must hold. Right after a(), seekLayout is GONE, so this returns false
        // and the first tap shows the controls.
        return seekLayout.visibility == View.VISIBLE && progressBar.visibility == View.GONE
    }

    private fun toggleController() {
        if (isControllerVisible()) {
            hideController()
            showProgress()
        } else {
            showController()
            hideProgress()
        }
        // Any pending auto-hide is dropped, then rescheduled only while pause is not selected. A
        // paused player therefore keeps whichever state the tap chose.
        handler.removeCallbacks(hideRunnable)
        if (!pause.isSelected) {
            handler.postDelayed(hideRunnable, 3000)
        }
    }

    override fun onReceiverBind() {
        super.onReceiverBind()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // On release, the position goes out under "int_data" and seeking is set. Auto-hide
                // stays off until a completion-type player event posts it again.
                if (seekBar.progress < 0) return
                seekPosition = seekBar.progress
                seeking = true
                val bundle = BundlePool.a().apply {
                    putInt("int_data", seekPosition)
                }
                requestSeek(bundle)
                handler.removeCallbacks(hideRunnable)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
               // Only user drags are handled here. updateProgress sets progress itself, which
               // arrives with fromUser false, so the two do not call each other in a loop.
               if (fromUser) {
                   updateProgress(progress, seekBar.max)
               }
            }

        })
    }

    /**
     * Both max values are set before progress, because ProgressBar clamps progress to the current
     * max. With an old max of 100, a position of 5000 would otherwise be stored as 100.
     */
    private fun updateProgress(position: Int, total: Int) {
        currentTime.text = DateUtil.formatDuration(position)
        totalTime.text = DateUtil.formatDuration(total)
        seekBar.max = total
        seekBar.progress = position
        progressBar.max = total
        progressBar.progress = position
    }

    private fun isVideoCached(): Boolean {
        // Looks up the data source under "data_source", casts it to VideoDataSource and asks
        // VideoCacheManager about its video URL.
        val dataSource = c().get<DataSource>("data_source") as VideoDataSource
        return VideoCacheManager.isCached(dataSource.status.video?.url!!)
    }

    private fun setLoading(isShow: Boolean) {
        setCoverVisibility(View.VISIBLE)
        if (isShow) {
            // The cover image is shown only when nothing has played yet (progress 0), so buffering
            // mid-playback does not put the cover back over the video.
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
            // Pause reappears only if the seek row is currently shown.
            pause.visibility = seekLayout.visibility
        }
    }

    private fun isValidState(playerStateGetter: PlayerStateGetter): Boolean {
        // Returns false for the six listed state codes; a() restores loading, pause and auto-hide
        // only for other states.
        return when (playerStateGetter.state) {
            0,
            -1,
            -2,
            1,
            5,
            6,
            -> {
                false
            }
            else -> true
        }
    }

    /**
     * Resets every view to its initial layout for the data source, with the title and info row
     * showing and the controls hidden. It then syncs with a player that may already be running.
     */
    override fun a() {
        super.a()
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
        loading.visibility = View.VISIBLE

        val dataSource = c().get<DataSource>("data_source") as VideoDataSource
        VideoUtil.loadCover(dataSource.status.video, videoCover)
        if (!isShowVideoInfo) {
            progressBar.visibility = View.VISIBLE
            shadowUp.visibility = View.GONE
            shadowDown.visibility = View.GONE
        } else {
            title.text = dataSource.status.title
            // The video duration is multiplied by 1000 into the unit of the player positions
            // passed to formatDuration elsewhere; for example, 75 becomes 75000.
            duration.text = DateUtil.formatDuration(dataSource.status.video!!.duration * 1000)
            split.text = "|"
            playCount.text =
                String.format(getString(R.string.play_count), dataSource.status.playCount.formatCount())
        }
        handler.removeCallbacks(hideRunnable)
        playerStateGetter?.let {
            if (isValidState(it)) {
                setLoading(it.isBuffering && !isVideoCached())
                // state 3 is playing; otherwise the pause button shows as selected
                pause.isSelected = it.state != 3
                // Auto-hide is scheduled only when the loading animation was not just turned on.
                if (it.isBuffering && !isVideoCached()) {
                } else {
                    handler.postDelayed(hideRunnable, 3000)
                }
            }
            // Runs for any state, including those isValidState rejects, so the bars always match
            // the player's position.
            updateProgress(it.currentPosition, it.duration)
        }
    }

    /**
     * Bound to the main looper because hideRunnable touches views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = object : Runnable {

        override fun run() {
            // Removing its own callbacks drops any other queued copy, so the hide runs once.
            handler.removeCallbacks(this)
            hideController()
            showProgress()
        }

    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {

    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {

    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        // The first group ends loading, clears seeking and restarts the 3000 ms auto-hide. The
        // second group shows loading and cancels auto-hide.
        when (eventCode) {
            -99052,
            -99015,
            -99014,
            -99011,
            -99007,
            -> {
                setLoading(false)
                seeking = false
                handler.removeCallbacks(hideRunnable)
                handler.postDelayed(hideRunnable, 3000)
            }
            -99050,
            -99013,
            -99010,
            -99001,
            -> {
                setLoading(true)
                handler.removeCallbacks(hideRunnable)
            }
            -99031 -> {
                // A null bundle gives a null state, which is not 3, so pause becomes selected and
                // the timer stops.
                val state = bundle?.getInt("int_data")
                pause.isSelected = state != 3
                handler.removeCallbacks(hideRunnable)
                if (!pause.isSelected) {
                    requestNotifyTimer()
                    handler.postDelayed(hideRunnable, 3000)
                } else {
                    requestStopTimer()
                }
            }
            -99016 -> {
                // Both bars are pinned to their max so they read as complete.
                setCoverVisibility(View.GONE)
                seekBar.progress = seekBar.max
                progressBar.progress = progressBar.max
                if (isFullscreen) {
                    (d() as Activity).finish()
                    onCloseFullscreen?.invoke()
                }
            }
        }
    }

    override fun onTimerUpdate(progress: Int, duration: Int, bufferPercentage: Int) {
        // Ticks during a seek are ignored, so the thumb stays where the user released it until the
        // seek is reported done.
        if (seeking) return
        updateProgress(progress, duration)
    }

    override fun onDown(e: MotionEvent?) {

    }

    override fun onSingleTapUp(e: MotionEvent?) {
        // The callback consumes the tap, and none of the checks below run.
        onClickVideo?.let {
            it()
            return
        }

        // Taps are ignored while loading is shown or while the state is 6 or -1.
        if (loading.visibility == View.VISIBLE) return
        playerStateGetter?.let {
            if (it.state == 6) return
        }
        playerStateGetter?.let {
            if (it.state == -1) return
        }

        toggleController()
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ) {

    }

    override fun onDoubleTap(e: MotionEvent?) {

    }

    override fun onEndGesture() {

    }

    override fun getCoverLevel(): Int {
        return a(20)
    }

    /**
     * Inflates the controller layout and assigns every view field, wiring the pause, back and
     * fullscreen clicks.
     */
    override fun a(context: Context): View? {
        val view: View = View.inflate(context, R.layout.vw_video_controller, null)

        videoCover = view.findViewById(R.id.video_cover)

        pause = view.findViewById(R.id.pause)
        pause.clicks {
            // A selected pause button means playback is not running, so a click resumes it;
            // otherwise the click pauses.
            if (pause.isSelected) {
                requestResume(null)
            } else {
                requestPause(null)
            }
        }

        loading = view.findViewById(R.id.loading)

        titleLayout = view.findViewById(R.id.video_title_layout)
        back = view.findViewById(R.id.back)
        back.clicks {
            // Back acts only in fullscreen, where it finishes the Activity and then calls
            // onCloseFullscreen.
            if (isFullscreen) {
                (context as Activity).finish()
                onCloseFullscreen?.invoke()
            }
        }
        title = view.findViewById(R.id.title)

        seekLayout = view.findViewById(R.id.video_seek_layout)
        currentTime = view.findViewById(R.id.current_time)
        totalTime = view.findViewById(R.id.total_time)
        seekBar = view.findViewById(R.id.seek_bar)
        fullscreen = view.findViewById(R.id.fullscreen)
        fullscreen.clicks {
            // In fullscreen the button closes the Activity; otherwise it asks the owner to open
            // fullscreen.
            if (isFullscreen) {
                (context as Activity).finish()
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
}
