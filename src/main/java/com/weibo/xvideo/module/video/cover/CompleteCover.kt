/*
 * Runs the end-of-playback overlay for a playerbase player. A completion event leads through
 * showCompletePage to one of two paths: an optional ad with a 15-second skippable countdown, or a
 * share panel with a 4-second countdown that starts the next video. The ad path moves on to the
 * share path when its timer finishes or the user skips it. The host supplies the next video and
 * the ad through constructor callbacks, and their results are kept in status and advertise. The
 * fields countDownTimer and animator are the two running countdowns, and any non-completion player
 * event, receiver event -111 or detach from the window cancels both.
 */
package com.weibo.xvideo.module.video.cover

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.kk.taurus.playerbase.entity.DataSource
import com.kk.taurus.playerbase.event.BundlePool
import com.kk.taurus.playerbase.player.IPlayer
import com.kk.taurus.playerbase.receiver.BaseCover
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Advertise
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.ViewAnimator
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.module.share.WechatManager
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.util.getFormattedString

/**
 * onGetNextVideo returning null means there is no next video, and the host is then told through
 * onCancelCountDown. onGetAdvertise returning null skips the ad path. pageId is passed unchanged
 * to the share helper.
 */
class CompleteCover(
    context: Context,
    private val onGetNextVideo: (() -> Status?)? = null,
    private val onPlayNextVideo: ((Status) -> Unit)? = null,
    private val onGetAdvertise: (() -> Advertise?)? = null,
    private val onCancelCountDown: (() -> Unit)? = null,
    private val pageId: String
) : BaseCover(context) {

    private lateinit var container: RelativeLayout
    private lateinit var shareLayout: LinearLayout
    private lateinit var replay: TextView
    private lateinit var weibo: TextView
    private lateinit var wechat: TextView
    private lateinit var friends: TextView

    private lateinit var nextLayout: RelativeLayout
    private lateinit var countDownViewBg: ImageView
    private lateinit var countDownView: ImageView
    private lateinit var nextCover: ImageView
    private lateinit var nextDuration: TextView
    private lateinit var nextTitle: TextView
    private lateinit var cancel: ImageView

    private lateinit var adContainer: ViewGroup
    private lateinit var adCountDown: TextView

    /**
     * countDownTimer only drives the ad countdown, and animator only drives the next-video
     * progress bar.
     */
    private var countDownTimer: CountDownTimer? = null
    private var advertise: Advertise? = null
    /**
     * status is the next video resolved in showShare. The next-video card click reuses it instead
     * of asking the host again.
     */
    private var status: Status? = null

    private var animator: ViewAnimator? = null

    override fun onCoverAttachedToWindow() {
        super.onCoverAttachedToWindow()
        // This check runs on every attach, so the WeChat and friends buttons follow whether WeChat
        // is installed at that moment.
        val visibility = if (WechatManager.isWeixinInstalled)
            View.VISIBLE else View.GONE
        wechat.visibility = visibility
        friends.visibility = visibility
    }

    override fun onCoverDetachedToWindow() {
        super.onCoverDetachedToWindow()
        // Cancelling here stops a pending timer or animation from calling hideAd, showShare or
        // onPlayNextVideo after the cover has left the window.
        countDownTimer?.cancel()
        animator?.cancel()
        advertise?.view?.destroy()
        advertise = null
    }

    override fun getCoverLevel() = levelMedium(25)

    override fun onCreateCoverView(context: Context): View? {
        val rootView = View.inflate(context, R.layout.vw_video_complete, null)
        container = rootView.findViewById(R.id.container)
        shareLayout = rootView.findViewById(R.id.share_layout)
        replay = rootView.findViewById(R.id.replay)
        replay.throttleClick {
            // Replay sends 0 under the "int_data" key of a pooled bundle.
            requestReplay(BundlePool.obtain().apply {
                putInt("int_data", 0)
            })
        }
        // share platform codes: 1000 weibo, 1001 wechat, 1002 wechat friends
        weibo = rootView.findViewById(R.id.weibo)
        weibo.throttleClick {
            shareVideo(1000)
        }
        wechat = rootView.findViewById(R.id.wechat)
        wechat.throttleClick {
            shareVideo(1001)
        }
        friends = rootView.findViewById(R.id.friends)
        friends.throttleClick {
            shareVideo(1002)
        }

        nextLayout = rootView.findViewById(R.id.next_layout)
        nextLayout.throttleClick {
            // The tap does nothing if no next video was resolved. Otherwise it stops the countdown
            // and plays the next video at once.
            val ns = status ?: return@throttleClick
            animator?.cancel()
            onPlayNextVideo?.invoke(ns)
        }
        countDownViewBg = rootView.findViewById(R.id.count_down_progress_bg)
        countDownView = rootView.findViewById(R.id.count_down_progress)
        nextCover = rootView.findViewById(R.id.next_cover)
        nextDuration = rootView.findViewById(R.id.next_duration)
        nextTitle = rootView.findViewById(R.id.next_name)
        cancel = rootView.findViewById(R.id.cancel)
        cancel.throttleClick {
            // Hiding the card and stopping the animation ends auto-play, and the host is then
            // notified.
            nextLayout.visibility = View.GONE
            animator?.cancel()
            onCancelCountDown?.invoke()
        }

        adContainer = rootView.findViewById(R.id.ad_container)
        adCountDown = rootView.findViewById(R.id.ad_count_down)
        // Tapping the ad countdown skips the rest of the ad and takes the same path as the timer's
        // onFinish.
        adCountDown.throttleClick {
            countDownTimer?.cancel()
            hideAd()
            showShare()
        }

        return rootView
    }

    private fun showShare() {
        // showShare can be reached from timer callbacks, so it returns early without showing
        // anything if the host activity is finishing or destroyed.
        if (context is Activity) {
            if ((context as Activity).isFinishing || (context as Activity).isDestroyed)
                return
        }
        shareLayout.visibility = View.VISIBLE

        // status is replaced on every call, so a stale next video from an earlier completion is
        // not reused.
        status = onGetNextVideo?.invoke()
        val ns = status
        if (ns == null) {
            onCancelCountDown?.invoke()
        } else {
            nextLayout.visibility = View.VISIBLE
            countDownViewBg.visibility = View.VISIBLE
            countDownView.visibility = View.VISIBLE

            VideoUtil.loadCover(ns.video, nextCover, 1)
            // The duration is converted from seconds to milliseconds, so 75 becomes 75000 before
            // formatting. The !! throws if the status has no video.
            nextDuration.text = DateUtil.formatDuration(ns.video!!.duration * 1000)
            nextTitle.text = ns.buildDisplayText(context, nextTitle.textSize)
            // Any earlier animation is cleared and cancelled first, so only the new animator moves
            // the bar.
            countDownView.clearAnimation()
            animator?.cancel()
            // progress bar slides across the screen, then the next video starts
            animator = ViewAnimator.animate(countDownView).translationX(0f, ScreenUtil.getScreenWidth().toFloat())
                .duration(4000L).onStop {
                    onPlayNextVideo?.invoke(ns)
                    countDownViewBg.visibility = View.GONE
                    countDownView.visibility = View.GONE
                }.build()
            animator?.start()
        }
    }

    private fun hideShare() {
        shareLayout.visibility = View.GONE
        nextLayout.visibility = View.GONE
    }

    private fun showAd(advertise: Advertise) {
        adContainer.visibility = View.VISIBLE
        adCountDown.visibility = View.VISIBLE

        (advertise.view.parent as? ViewGroup)?.removeView(advertise.view)
        adContainer.addView(advertise.view)
        advertise.view.render()

        countDownTimer?.cancel()
        // The timer runs 15000 ms and ticks every 1000 ms. Each tick shows whole seconds left, so
        // 14500 ms displays 14.
        countDownTimer = object : CountDownTimer(15 * 1000, 1000) {
            override fun onFinish() {
                hideAd()
                showShare()
            }

            override fun onTick(millisUntilFinished: Long) {
                adCountDown.text = getFormattedString(
                    R.string.ad_count_down,
                    millisUntilFinished / 1000
                )
            }
        }.start()
    }

    private fun hideAd() {
        // After clearing advertise, the detach handler has no ad view left to destroy again.
        advertise?.view?.destroy()
        advertise = null
        adContainer.removeAllViews()
        adContainer.visibility = View.GONE
        adCountDown.visibility = View.GONE
    }

    /**
     * Share and ad are reset before the new choice is made, so repeated completion events start
     * from the same hidden state.
     */
    private fun showCompletePage() {
        container.visibility = View.VISIBLE
        hideShare()
        hideAd()

        // A fresh ad is requested for each completion.
        advertise = onGetAdvertise?.invoke()
        val ad = advertise
        if (ad != null) {
            showAd(ad)
        } else {
            showShare()
        }
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {

    }

    /**
     * The complete page appears only when the event code, the player state and a false
     * "error_show" flag in groupValue all agree. Every other player event hides the overlay and
     * stops both countdowns.
     */
    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        // -99016: playback finished; state 6: playback complete
        if (eventCode == -99016 &&
            playerStateGetter?.state == IPlayer.STATE_PLAYBACK_COMPLETE &&
            !groupValue.getBoolean("error_show")
        ) {
            showCompletePage()
        } else {
            container.visibility = View.GONE
            animator?.cancel()
            countDownTimer?.cancel()
        }
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {
        // Receiver event -111 takes the same hide-and-cancel path as non-completion player events.
        if (eventCode == -111) {
            container.visibility = View.GONE
            animator?.cancel()
            countDownTimer?.cancel()
        }
    }

    private fun shareVideo(type: Int) {
        // The cast throws if "data_source" is missing or is not a VideoDataSource. The context
        // must also be a BaseActivity.
        val dataSource = groupValue.get<DataSource>("data_source") as VideoDataSource
        ShareVideoHelper.shareToPlatform(
            (context as BaseActivity),
            type,
            dataSource.status,
            pageId
        )
    }
}
