/*
 * Shows an advertisement over the player when playback is complete and the group value
 * "error_show" is false, then removes it after a countdown or a tap. onPlayerEvent drives
 * visibility: the matching event calls refreshAd, which clears any previous ad, asks
 * onGetAdvertise for a new one, and either shows it or calls onHideAdvertise. showAd attaches and
 * renders the ad view and starts a 15-second timer that updates the label and calls
 * onHideAdvertise when it finishes. Detaching from the window cancels the timer and destroys the
 * held ad view.
 */
package com.weibo.xvideo.module.video.cover

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.receiver.BaseCover
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Advertise
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.util.getFormattedString

class AdvertiseCover(context: Context, private val onGetAdvertise: (() -> Advertise?)?, private val onHideAdvertise: (() -> Unit)?) : BaseCover(context) {

    private lateinit var container: RelativeLayout
    private lateinit var adContainer: ViewGroup
    private lateinit var adCountDown: TextView
    private var countDownTimer: CountDownTimer? = null
    private var advertise: Advertise? = null

    /**
     * Cancelling here stops further ticks and the finish callback once the cover leaves the
     * window.
     */
    override fun onCoverDetachedToWindow() {
        super.onCoverDetachedToWindow()
        countDownTimer?.cancel()
        advertise?.view?.destroy()
        advertise = null
    }

    override fun onCreateCoverView(context: Context?): View {
        val root = View.inflate(context, R.layout.vw_video_advertise, null)
        container = root.findViewById(R.id.container)
        adContainer = root.findViewById(R.id.ad_container)
        adCountDown = root.findViewById(R.id.ad_count_down)
        // The timer is cancelled before clearing, so a tap calls onHideAdvertise once and onFinish
        // cannot call it again later.
        adCountDown.throttleClick {
            countDownTimer?.cancel()
            clearAd()
            onHideAdvertise?.invoke()
        }
        return root
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        // Any other event, or this code when playback is not complete or "error_show" is true,
        // falls through and hides the whole container.
        if (eventCode == -99016) {
            if (playerStateGetter?.state == IPlayer.STATE_PLAYBACK_COMPLETE && !groupValue.getBoolean("error_show")) {
                refreshAd()
                return
            }
        }
        container.visibility = View.GONE
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {
        if (eventCode == -111) {
            container.visibility = View.GONE
        }
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {

    }

    override fun getCoverLevel(): Int {
        return levelMedium(25)
    }

    private fun showAd(advertise: Advertise) {
        adContainer.visibility = View.VISIBLE
        adCountDown.visibility = View.VISIBLE
        (advertise.view.parent as? ViewGroup)?.removeView(advertise.view)
        adContainer.addView(advertise.view)
        advertise.view.render()
        countDownTimer?.cancel()
        // 15000 ms in 1000 ms ticks; the label shows whole seconds, e.g. 14999 ms / 1000 gives 14.
        countDownTimer = object: CountDownTimer(15000, 1000) {
            @SuppressLint("StringFormatMatches")
            override fun onTick(millisUntilFinished: Long) {
                adCountDown.text = getFormattedString(R.string.ad_count_down, millisUntilFinished / 1000)
            }

            // Finishing only notifies the callback; the ad view stays attached until clearAd or
            // detach removes it.
            override fun onFinish() {
                onHideAdvertise?.invoke()
            }
        }
        countDownTimer?.start()
    }

    private fun clearAd() {
        advertise?.view?.destroy()
        advertise = null
        adContainer.removeAllViews()
        adContainer.visibility = View.GONE
        adCountDown.visibility = View.GONE
    }

    private fun refreshAd() {
        container.visibility = View.VISIBLE
        clearAd()
        // A missing callback and a null result both lead to onHideAdvertise.
        advertise = onGetAdvertise?.invoke()
        advertise?.run {
            showAd(advertise!!)
        } ?: onHideAdvertise?.invoke()
    }
}
