/*
 * Shows an overlay over the video player that blocks playback when there is no network or the
 * network type is not permitted, or when the player reports an error, and lets the user retry or
 * continue. checkNetworkAllowed uses the network state, the cache and the player state to decide
 * whether to show the overlay and which errorType to record. The retry button then acts on that
 * errorType to resume or retry. A player error gets one delayed automatic retry before the overlay
 * appears, and visibility is mirrored into the group value "error_show".
 */
package com.weibo.xvideo.module.video.cover

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.kk.taurus.playerbase.event.BundlePool
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.receiver.BaseCover
import com.kk.taurus.playerbase.utils.NetworkUtils
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.PlayModeHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.manager.VideoCacheManager

class ErrorCover(context: Context) : BaseCover(context) {
    private lateinit var infoView: TextView
    private lateinit var retryView: ImageView
    private lateinit var videoCover: ImageView

    private var networkState: Int = 0
    private var errorShown: Boolean = false
    /**
     * Counts automatic retries. It is reset each time the cover attaches, so each attach allows
     * one automatic retry.
     */
    private var retryCount: Int = 0

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set to 1 or 2 by checkNetworkAllowed, or to -1 by onErrorEvent, and reset to 0 whenever the
     * overlay is hidden, so retry does nothing once the overlay is gone.
     */
    private var errorType: Int = 0

    override fun onCoverAttachedToWindow() {
        super.onCoverAttachedToWindow()
        // May show the overlay as soon as the cover attaches if the current network is not
        // allowed.
        checkNetworkAllowed(NetworkUtils.getNetworkState(context))
        val dataSource = groupValue.get<Any>("data_source") as VideoDataSource
        val video = dataSource.status.video
        VideoUtil.loadCover(video, videoCover, 1)
        retryCount = 0
    }

    override fun onReceiverUnBind() {
        super.onReceiverUnBind()
        // Drops a pending automatic retry so it cannot fire after the cover is unbound.
        handler.removeCallbacks(retryTask)
    }

    override fun onCreateCoverView(context: Context): View {
        val view = View.inflate(context, R.layout.vw_video_error, null)
        infoView = view.findViewById(R.id.error_info)
        retryView = view.findViewById(R.id.retry)
        retryView.throttleClick { retry() }
        videoCover = view.findViewById(R.id.video_cover)
        return view
    }

    private fun retry() {
        val bundle = BundlePool.obtain()
        val state = NetworkUtils.getNetworkState(context)
        // errorType is read here, before updateErrorView(false) resets it to 0.
        when (errorType) {
            1 -> {
                // Switching to loop mode first lets the check below pass through its loop-mode
                // branch. For example, with state 0, no cached video and a player neither paused
                // nor started, it returns true and playback resumes.
                PlayModeHelper.setCurrentMode(PlayModeHelper.modeLoop)
                if (checkNetworkAllowed(state)) {
                    updateErrorView(false)
                    requestResume(bundle)
                }
            }
            2 -> {
                // With no network the overlay stays and only a toast is shown.
                if (state < 0) {
                    ToastUtil.showResource(R.string.error_network)
                    return
                }
                if (checkNetworkAllowed(state)) {
                    updateErrorView(false)
                    requestRetry(bundle)
                }
            }
            -1 -> {
                if (checkNetworkAllowed(state)) {
                    bundle.putInt("int_data", networkState)
                    updateErrorView(false)
                    requestRetry(bundle)
                }
            }
        }
    }

    override fun onProducerData(key: String?, data: Any?) {
        super.onProducerData(key, data)
        if ("network_state" == key) {
            val state = data as Int
            // State 1 while the overlay is up triggers a retry. When "network_resource" is set,
            // the check below then switches to normal mode and hides the overlay.
            if (state == 1) {
                if (errorShown) {
                    val bundle = BundlePool.obtain()
                    bundle.putInt("int_data", networkState)
                    requestRetry(bundle)
                }
            }
            checkNetworkAllowed(state)
        }
    }

    private fun isCachedVideo(): Boolean {
        val dataSource = groupValue.get<Any>("data_source") as VideoDataSource
        val video = dataSource.status.video
        // Throws if the video or its HD url is null, so callers need a data source that holds a
        // video.
        return VideoCacheManager.isCached(video?.videoHdUrl!!)
    }

    private fun checkNetworkAllowed(networkType: Int): Boolean {
        val resourceAllowed = groupValue.getBoolean("network_resource")
        // When the flag is false the network never blocks playback: the method returns true
        // without touching the overlay or the play mode.
        if (!resourceAllowed) {
            return true
        }
        if (networkType == 1) {
            //切换为普通模式
            PlayModeHelper.setCurrentMode(PlayModeHelper.modeNormal)
        }
        if (isCachedVideo()) {
            if (errorShown) {
                updateErrorView(false)
            }
            return true
        }
        val state = playerStateGetter
        // A paused or started player is not blocked, even on a network that is otherwise refused.
        if (state != null && (state.state == IPlayer.STATE_PAUSED || state.state == IPlayer.STATE_STARTED)) {
            if (errorShown) {
                updateErrorView(false)
            }
            return true
        }
        // Only the two branches that show the overlay fall through to return false: no network
        // sets errorType 2, and any other type outside loop mode sets errorType 1.
        if (networkType < 0) {
            errorType = 2
            setInfoText(R.string.video_network_error)
            setRetryIcon(R.drawable.selector_retry)
            updateErrorView(true)
        }
        else if (networkType == 1) {
            if (errorShown) {
                updateErrorView(false)
            }
            return true
        }
        else if (PlayModeHelper.currentMode == PlayModeHelper.modeLoop) {
            if (errorShown) {
                updateErrorView(false)
            }
            return true
        }
        else {
            errorType = 1
            setInfoText(R.string.video_wifi_error)
            setRetryIcon(R.drawable.selector_continue)
            updateErrorView(true)
        }
        return false
    }

    private val retryTask = object : Runnable {
        override fun run() {
            // Incrementing before retrying makes the next onErrorEvent show the overlay instead of
            // scheduling again.
            retryCount++
            val bundle = BundlePool.obtain()
            bundle.putInt("int_data", networkState)
            updateErrorView(false)
            requestRetry(bundle)
        }
    }

    private fun setInfoText(textRes: Int) {
        infoView.setText(textRes)
    }

    private fun setRetryIcon(iconRes: Int) {
        retryView.setImageResource(iconRes)
    }

    private fun updateErrorView(show: Boolean) {
        errorShown = show
        if (!show) {
            setCoverVisibility(View.GONE)
            errorType = 0
        } else {
            setCoverVisibility(View.VISIBLE)
            notifyReceiverEvent(-111, null)
        }
        // Published so other receivers in the group can read whether the overlay is visible.
        groupValue.putBoolean("error_show", show)
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        when (eventCode) {
            -99015 -> {
                if (errorShown) {
                    updateErrorView(false)
                }
            }
            -99001 -> {
                checkNetworkAllowed(NetworkUtils.getNetworkState(context))
            }
        }
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {
        // retry once automatically before showing the error
        if (retryCount < 1) {
            // Removing first keeps at most one retryTask queued. For example, a first error with
            // retryCount 0 schedules it, the task raises the count to 1, and a second error shows
            // the player error.
            handler.removeCallbacks(retryTask)
            handler.postDelayed(retryTask, 300)
            return
        }
        // Set even when an overlay is already showing, so the retry button then takes the
        // player-error path while the old text stays.
        errorType = -1
        if (!errorShown) {
            setInfoText(R.string.video_player_error)
            setRetryIcon(R.drawable.selector_retry)
            updateErrorView(true)
        }
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {}

    override fun getCoverLevel(): Int {
        return levelMedium(20)
    }

    companion object
}
