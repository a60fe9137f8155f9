/*
 * Handles full-screen touch gestures over the player. A horizontal drag previews a seek position
 * and commits it when the finger lifts. A vertical drag changes media volume on the right part of
 * the view and window brightness on the left. onDown resets the per-gesture flags and captures the
 * starting volume, the first onScroll fixes direction and side, later onScroll calls update from
 * that baseline, and onEndGesture hides the panels and passes any target to a 300 ms debounced
 * seek on the main-thread handler. The view size used for the ratios is captured once, after the
 * first layout.
 */
package com.weibo.xvideo.module.video.cover

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.kk.taurus.playerbase.event.BundlePool
import com.kk.taurus.playerbase.receiver.BaseCover
import com.kk.taurus.playerbase.touch.OnTouchGestureListener
import com.kk.taurus.playerbase.utils.TimeUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.constant.mute
import com.weibo.xvideo.data.event.VideoMuteEvent

class FullscreenGestureCover(context: Context?) : BaseCover(context), OnTouchGestureListener {

    private lateinit var volumeBox: View
    private lateinit var volumeIcon: ImageView
    private lateinit var volumeProgress: ProgressBar
    private lateinit var brightnessBox: View
    private lateinit var brightnessProgress: ProgressBar
    private lateinit var fastForwardBox: View
    private lateinit var fastForwardStepTime: TextView
    private lateinit var fastForwardProgress: ProgressBar

    /**
     * True between onDown and the first onScroll, so direction and side are decided only once per
     * gesture.
     */
    private var firstScroll = false
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Set in onReceiverBind through initAudio; until then currentVolume reads 0 and maxVolume
     * stays 0.
     */
    private var audioManager: AudioManager? = null
    private var maxVolume = 0
    private var isHorizontalScroll = false
    private var isRightSide = false

    /** 待处理的seek位置（防抖用），-1 表示无 */
    private var seekPending = -1

    /** 滑动过程中记录的目标位置，抬手时生效，-1 表示无 */
    private var seekTarget = -1

    /** 滑动开始时记录的亮度/音量，防止累加变化 */
    private var startBrightness = -1f
    private var startVolume = -1

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only the latest seekPending is sent, put under the int_data key of a bundle from BundlePool,
     * so several quick gestures within 300 ms end in one seek.
     */
    private val seekRunnable = Runnable {
        if (seekPending < 0) return@Runnable
        val bundle = BundlePool.obtain()
        bundle.putInt("int_data", seekPending)
        requestSeek(bundle)
    }

    override fun onReceiverBind() {
        super.onReceiverBind()
        initAudio(context)
    }

    /** 防抖 seek：目标位置与当前播放位置不同时，300ms 后执行 */
    private fun scheduleSeek(endPosition: Int) {
        // Skips the seek when the target equals the current position; otherwise any earlier
        // pending post is cancelled, so only the last target in the window is requested.
        if (playbackPosition == endPosition) return
        seekPending = endPosition
        handler.removeCallbacks(seekRunnable)
        handler.postDelayed(seekRunnable, 300)
    }

    private fun initAudio(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Upper bound for adjustVolume's clamp and for the volume bar's max.
        maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * Inflates the full-screen gesture layout and caches the three panels' views; these lateinit
     * fields must be set before any gesture callback touches them.
     */
    override fun onCreateCoverView(context: Context?): View {
        val v = View.inflate(context, R.layout.vw_video_fullscreen_gesture, null)
        volumeBox = v.findViewById(R.id.volume_box)
        volumeIcon = v.findViewById(R.id.volume_icon)
        volumeProgress = v.findViewById(R.id.volume_progress)
        brightnessBox = v.findViewById(R.id.brightness_box)
        brightnessProgress = v.findViewById(R.id.brightness_progress)
        fastForwardBox = v.findViewById(R.id.fast_forward_box)
        fastForwardStepTime = v.findViewById(R.id.fast_forward_step_time)
        fastForwardProgress = v.findViewById(R.id.fast_forward_progress)
        return v
    }

    override fun onCoverAttachedToWindow() {
        super.onCoverAttachedToWindow()
        // Width and height are still zero before layout, so they are read in the first
        // global-layout pass, and the listener removes itself so they are read only once.
        getView().viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewWidth = getView().width
                viewHeight = getView().height
                getView().viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onDown(event: MotionEvent?) {
        isHorizontalScroll = false
        isRightSide = false
        firstScroll = true
        // Baseline for this gesture; adjustVolume adds the drag offset to it rather than to the
        // live volume, so repeated scroll events don't compound.
        startVolume = currentVolume
    }

    override fun onSingleTapUp(event: MotionEvent?) {
    }

    override fun onDoubleTap(event: MotionEvent?) {}

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) {
        // distanceX = lastScrollPosition.x - currentScrollPosition.x
        var oldX = e1.x
        val oldY = e1.y
        var newX = e2.x
        val newY = e2.y
        // Total displacement from the down point, positive when the finger has moved left or up.
        val deltaX = oldX - newX
        val deltaY = oldY - newY
        if (firstScroll) {
            // The first scroll event's deltas pick the axis, and a down point past 40% of the
            // width selects volume; e.g. width 1000 and down at x 500 gives the volume side.
            isHorizontalScroll = Math.abs(distanceX) > Math.abs(distanceY)
            isRightSide = oldX > viewWidth * 0.4f
            firstScroll = false
        }
        if (isHorizontalScroll) {
            // Negated so a rightward drag is positive: dragging 250 px right on a 1000 px view
            // passes 0.25.
            updateFastForward(-deltaX / viewWidth)
        } else {
            // Ignores vertical offsets larger than the view height, which keeps the ratio between
            // -1 and 1.
            if (Math.abs(deltaY) > viewHeight) return
            if (isRightSide) {
                adjustVolume(deltaY / viewHeight)
            } else {
                adjustBrightness(deltaY / viewHeight)
            }
        }
    }

    override fun onEndGesture() {
        // Resetting the baselines makes the next gesture capture fresh start values.
        startVolume = -1
        startBrightness = -1f
        volumeBox.visibility = View.GONE
        brightnessBox.visibility = View.GONE
        fastForwardBox.visibility = View.GONE
        // Only a horizontal gesture commits its seek, and the target is cleared so a later
        // vertical gesture cannot send it again.
        if (seekTarget >= 0 && isHorizontalScroll) {
            scheduleSeek(seekTarget)
            seekTarget = -1
        }
    }

    private val currentVolume: Int
        get() {
            return audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
        }

    private val playbackPosition: Int
        get() {
            return getPlayerStateGetter()?.currentPosition ?: 0
        }

    private val playbackDuration: Int
        get() {
            return getPlayerStateGetter()?.duration ?: 0
        }

    private fun setVolumeBoxVisible(visible: Boolean) {
        volumeBox.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setVolumeIcon(iconRes: Int) {
        volumeIcon.setImageResource(iconRes)
    }

    private fun setBrightnessBoxVisible(visible: Boolean) {
        brightnessBox.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setFastForwardVisible(visible: Boolean) {
        fastForwardBox.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setFastForwardText(text: String) {
        fastForwardStepTime.text = text
    }

    /**
     * 根据竖直滑动比例调节音量
     */
    private fun adjustVolume(percent: Float) {
        // Example: maxVolume 15, startVolume 5, a swipe up by 20% of the height gives (0.2 ×
        // 15).toInt() = 3, so 8, then clamped to 0..maxVolume.
        var volume = (percent * maxVolume).toInt() + startVolume
        if (volume > maxVolume) {
            volume = maxVolume
        } else if (volume < 0) {
            volume = 0
        }
        // Mute state follows the result on every step: any volume above zero unmutes, zero mutes,
        // and a VideoMuteEvent is posted either way.
        if (volume > 0) {
            mute = false
            EventBusHelper.postEvent(VideoMuteEvent())
        } else {
            mute = true
            EventBusHelper.postEvent(VideoMuteEvent())
        }
        setVolumeIcon(if (volume == 0) R.drawable.ic_volume_off_white else R.drawable.ic_volume_up_white)
        setBrightnessBoxVisible(false)
        setFastForwardVisible(false)
        setVolumeBoxVisible(true)
        // Flags 0 changes the music stream without showing the system volume panel.
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        volumeProgress.max = maxVolume
        volumeProgress.progress = volume
    }

    private fun adjustBrightness(percent: Float) {
        val activity = this.activity
        if (activity != null) {
            // 捕获起始亮度，后续基于起始值计算，避免累加暴走
            if (startBrightness < 0) {
                startBrightness = activity.window.attributes.screenBrightness
                // A negative screenBrightness means the window follows the system setting, so 0 or
                // below starts from 0.5; positive values under 0.01 are raised to 0.01.
                if (startBrightness <= 0.0f) {
                    startBrightness = 0.5f
                } else if (startBrightness < 0.01f) {
                    startBrightness = 0.01f
                }
            }
            setVolumeBoxVisible(false)
            setFastForwardVisible(false)
            setBrightnessBoxVisible(true)
            val attributes = activity.window.attributes
            // Example: start 0.5 and a swipe up by 30% of the height gives 0.8. The result is
            // clamped to 0.01..1, and the bar then shows 80 of 100.
            attributes.screenBrightness = startBrightness + percent
            if (attributes.screenBrightness > 1.0f) {
                attributes.screenBrightness = 1.0f
            } else if (attributes.screenBrightness < 0.01f) {
                attributes.screenBrightness = 0.01f
            }
            // Assigning the attributes back is what applies the new brightness to the window.
            activity.window.attributes = attributes
            brightnessProgress.max = 100
            brightnessProgress.progress = (attributes.screenBrightness * 100).toInt()
        }
    }

    private val activity: Activity?
        get() {
            // Brightness changes only happen when context is an Activity; otherwise adjustBrightness
            // does nothing.
            return context as? Activity
        }

    private fun updateFastForward(percent: Float) {
        // No preview while the duration is unknown or zero.
        if (playbackDuration <= 0) return
        val position = playbackPosition
        val duration = playbackDuration
        // The target is the current position plus the dragged share of the duration, clamped to
        // 0..duration; e.g. duration 200000, position 50000 and percent 0.25 give 100000. It is
        // only stored here, and onEndGesture sends it.
        seekTarget = (percent * duration).toInt() + position
        if (seekTarget > duration) {
            seekTarget = duration
        } else if (seekTarget < 0) {
            seekTarget = 0
        }
        setFastForwardVisible(true)
        setFastForwardText(TimeUtil.getTimeSmartFormat(seekTarget) + " / " + TimeUtil.getTimeSmartFormat(duration))
        fastForwardProgress.max = duration
        fastForwardProgress.progress = seekTarget
    }

    /**
     * Player and error events are ignored, so the panels are driven by touch alone.
     */
    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {}

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {}

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {}

    override fun getCoverLevel(): Int {
        return levelLow(25)
    }
}
