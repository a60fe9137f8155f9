/*
 * Lets a horizontal drag over the player scrub playback. Each scroll event previews a target time
 * in a panel, and lifting the finger passes the target to a 300 ms debounced seek on the
 * main-thread handler. onDown arms a one-time direction check for the first onScroll, and vertical
 * gestures are left alone. The panel is hidden at the end of a gesture, on two player event codes
 * and in a().
 */
package com.weibo.xvideo.module.video.cover

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.kk.taurus.playerbase.event.BundlePool
import com.kk.taurus.playerbase.receiver.BaseCover
import com.kk.taurus.playerbase.touch.OnTouchGestureListener
import com.kk.taurus.playerbase.utils.TimeUtil
import com.weibo.xvideo.base.R

class GestureCover(context: Context?) : BaseCover(context), OnTouchGestureListener {

    private lateinit var fastForwardBox: View
    private lateinit var fastForwardStepTime: TextView
    private lateinit var fastForwardProgress: ProgressBar

    /**
     * Set by onDown and cleared by the first onScroll, so the axis is chosen once per gesture.
     */
    private var firstScroll = false
    private var isHorizontalScroll = false

    /** 待处理的seek位置（防抖用），-1 表示无 */
    private var seekPending = -1

    /** 滚动过程中记录的目标位置，抬手时生效，-1 表示无 */
    private var seekTarget = -1

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Sends only the latest seekPending, so several quick gestures within 300 ms produce one seek.
     */
    private val seekRunnable = Runnable {
        if (seekPending < 0) return@Runnable
        val bundle = BundlePool.obtain()
        bundle.putInt("int_data", seekPending)
        requestSeek(bundle)
    }

    /** 防抖 seek：目标位置与当前播放位置不同时，300ms 后执行 */
    private fun scheduleSeek(endPosition: Int) {
        // No seek when the target already equals the current position; an earlier pending post is
        // cancelled before the new one is queued.
        if (playbackPosition == endPosition) return
        seekPending = endPosition
        handler.removeCallbacks(seekRunnable)
        handler.postDelayed(seekRunnable, 300)
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {}

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        // Hides the preview panel on these two player events; other codes are ignored.
        when (eventCode) {
            -99001,
            -99016 -> setFastForwardVisible(false)
        }
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {}

    override fun onCoverAttachedToWindow() {
        super.onCoverAttachedToWindow()
        setFastForwardVisible(false)
    }

    override fun onCreateCoverView(context: Context?): View {
        // Inflates the gesture layout and caches the preview panel's views, which the lateinit
        // fields need before any gesture or player event arrives.
        val v = View.inflate(context, R.layout.vw_video_gesture, null)
        fastForwardBox = v.findViewById(R.id.fast_forward_box)
        fastForwardStepTime = v.findViewById(R.id.fast_forward_step_time)
        fastForwardProgress = v.findViewById(R.id.fast_forward_progress)
        return v
    }

    override fun onDown(event: MotionEvent?) {
        isHorizontalScroll = false
        firstScroll = true
    }

    override fun onSingleTapUp(event: MotionEvent?) {}

    override fun onDoubleTap(event: MotionEvent?) {}

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) {
        if (firstScroll) {
            // The first scroll event's deltas decide the axis for the whole gesture.
            isHorizontalScroll = Math.abs(distanceX) > Math.abs(distanceY)
            firstScroll = false
        }
        // For a horizontal gesture, ancestors are told not to intercept touches, so the rest of
        // the drag reaches this cover.
        if (isHorizontalScroll) {
            // 快进或者快退
            view.parent.requestDisallowInterceptTouchEvent(true)
            // The ratio is the total offset from the down point, with rightward drags positive:
            // dragging 300 px right on a 1200 px view gives 0.25.
            updateFastForward((e2.x - e1.x) / view.width)
        }
    }

    override fun onEndGesture() {
        setFastForwardVisible(false)
        // Only horizontal gestures seek, and the target is cleared afterwards so it is sent once.
        if (seekTarget >= 0 && isHorizontalScroll) {
            scheduleSeek(seekTarget)
            seekTarget = -1
        }
    }

    private val playbackPosition: Int
        get() {
            return getPlayerStateGetter()?.currentPosition ?: 0
        }

    private val playbackDuration: Int
        get() {
            return getPlayerStateGetter()?.duration ?: 0
        }

    private fun setFastForwardVisible(visible: Boolean) {
        fastForwardBox.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setFastForwardText(text: String) {
        fastForwardStepTime.text = text
    }

    /**
     * 相对往前或者往后移动的百分比
     *
     * @param percent −1 ~ 1
     */
    private fun updateFastForward(percent: Float) {
        if (playbackDuration <= 0) return
        val position = playbackPosition
        val duration = playbackDuration
        // Example: duration 200000, position 50000 and percent -0.5 give -50000, which is clamped
        // to 0. The value is only previewed until onEndGesture.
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

    override fun getCoverLevel(): Int {
        return levelLow(25)
    }
}
