/*
 * Shows the end-of-video page for a fullscreen player. A matching player event in the
 * playback-complete state, with no error flagged, shows the page. The page first shows any ad from
 * advertiseCallback behind a 15-second countdown. It then shows the share row and, if
 * nextVideoCallback gives a status, a 4-second progress slide that hands that status to
 * playNextCallback. Any other player event hides the page and stops both timers. The timer,
 * animator, ad and next status are fields shared by every step, and detaching from the window
 * cancels the timer and animator and destroys the ad.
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
import com.qq.e.ads.nativ.ADSize
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Advertise
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.VideoShareWeiboEvent
import com.weibo.xvideo.extend.ViewAnimator
import com.weibo.xvideo.extend.clickWithAnim
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.ShareVideoHelper
import com.weibo.xvideo.module.share.WechatManager
import com.weibo.xvideo.module.util.VideoUtil
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.util.getFormattedString

/**
 * Every callback is nullable, and a null callback makes its action a no-op. pageId is passed on to
 * both share paths.
 */
class FullscreenCompleteCover(context: Context,
                              private val nextVideoCallback: (() -> Status?)?,
                              private val playNextCallback: ((Status) -> Unit)?,
                              private val advertiseCallback: (() -> Advertise?)?,
                              private val cancelCallback: (() -> Unit)?,
                              private val pageId: String) : BaseCover(context) {

    private lateinit var container: RelativeLayout
    private lateinit var shareLayout: LinearLayout
    private lateinit var replayView: TextView
    private lateinit var weiboView: TextView
    private lateinit var wechatView: TextView
    private lateinit var friendsView: TextView
    private lateinit var backView: ImageView
    private lateinit var nextLayout: RelativeLayout
    private lateinit var countDownViewBg: ImageView
    private lateinit var countDownView: ImageView
    private lateinit var nextCover: ImageView
    private lateinit var nextDuration: TextView
    private lateinit var nextTitle: TextView
    private lateinit var cancelView: ImageView
    private lateinit var adContainer: ViewGroup
    private lateinit var adCountDown: TextView

    /**
     * Each new timer replaces the old one, and the old one is cancelled first, so only one ad
     * countdown runs at a time.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * The ad is kept until hideAd or detaching destroys its view and clears this field.
     */
    private var advertise: Advertise? = null
    /**
     * Set only by showShare, so a click on the next card before showShare runs does nothing.
     */
    private var nextStatus: Status? = null
    private var countDownAnimator: ViewAnimator? = null

    override fun onCoverAttachedToWindow() {
        super.onCoverAttachedToWindow()
        // This is checked again on every attach, so the WeChat buttons follow the current install
        // state.
        val visibility = if (WechatManager.isWeixinInstalled) {
            View.VISIBLE
        } else View.GONE
        wechatView.visibility = visibility
        friendsView.visibility = visibility
    }

    override fun onCoverDetachedToWindow() {
        super.onCoverDetachedToWindow()
        // Cancelling here stops a pending onFinish from running hideAd and showShare after the
        // cover has left the window.
        countDownTimer?.cancel()
        countDownAnimator?.cancel()
        advertise?.view?.destroy()
        advertise = null
    }

    override fun onCreateCoverView(context: Context): View? {
        val view = View.inflate(context,
                R.layout.vw_video_fullscreen_complete,
                null)
        container = view.findViewById(R.id.container)
        shareLayout = view.findViewById(R.id.share_layout)
        replayView = view.findViewById(R.id.replay)
        replayView.clickWithAnim {
            // The bundle comes from BundlePool with int_data set to 0 and is handed to
            // requestReplay.
            val bundle = BundlePool.obtain()
            bundle.putInt("int_data", 0)
            requestReplay(bundle)
        }
        weiboView = view.findViewById(R.id.weibo)
        weiboView.clickWithAnim { shareVideo(1000) }
        wechatView = view.findViewById(R.id.wechat)
        wechatView.clickWithAnim { shareVideo(1001) }
        friendsView = view.findViewById(R.id.friends)
        friendsView.clickWithAnim { shareVideo(1002) }
        backView = view.findViewById(R.id.back)
        backView.clickWithAnim { cancelCallback?.invoke() }
        nextLayout = view.findViewById(R.id.next_layout)
        // Plays the shown next video at once, stopping the slide first. It is ignored while
        // nextStatus is null.
        nextLayout.clickWithAnim {
            nextStatus?.let {
                countDownAnimator?.cancel()
                playNextCallback?.invoke(it)
            }
        }
        countDownViewBg = view.findViewById(R.id.count_down_progress_bg)
        countDownView = view.findViewById(R.id.count_down_progress)
        nextCover = view.findViewById(R.id.next_cover)
        nextDuration = view.findViewById(R.id.next_duration)
        nextTitle = view.findViewById(R.id.next_name)
        cancelView = view.findViewById(R.id.cancel)
        cancelView.clickWithAnim {
            nextLayout.visibility = View.GONE
            countDownAnimator?.cancel()
            cancelCallback?.invoke()
        }
        adContainer = view.findViewById(R.id.ad_container)
        adCountDown = view.findViewById(R.id.ad_count_down)
        // Skipping the ad runs the same steps as the timer's onFinish, only earlier.
        adCountDown.clickWithAnim {
            countDownTimer?.cancel()
            hideAd()
            showShare()
        }
        return view
    }

    private fun showShare() {
        // Returns without showing anything if the activity is finishing or destroyed. A context
        // that is not an Activity skips this check.
        if (context is Activity) {
            if ((context as Activity).isFinishing) return
            if ((context as Activity).isDestroyed) return
        }
        shareLayout.visibility = View.VISIBLE
        // The next video is asked for again each time. If nextVideoCallback is null or returns
        // null, the elvis below calls cancelCallback instead.
        nextStatus = nextVideoCallback?.invoke()
        nextStatus?.apply {
            nextLayout.visibility = View.VISIBLE
            countDownViewBg.visibility = View.VISIBLE
            countDownView.visibility = View.VISIBLE
            VideoUtil.loadCover(video, nextCover, 2)
            // video!! throws if the status has no video. The duration is multiplied by 1000 before
            // formatting, so a duration of 90 is passed as 90000.
            nextDuration.text = DateUtil.formatDuration(video!!.duration * 1000)
            nextTitle.text = buildDisplayText(context, nextTitle.textSize)
            countDownView.clearAnimation()
            countDownAnimator?.cancel()
            // progress bar slides across the screen, then the next video starts
            countDownAnimator = ViewAnimator.animate(countDownView)
                    .translationX(0f, (ScreenUtil.getScreenWidth()).toFloat())
                    .duration(4000)
                    .onStop {
                        // this is the status captured by apply, not the current nextStatus field.
                        playNextCallback?.invoke(this)
                        countDownViewBg.visibility = View.GONE
                        countDownView.visibility = View.GONE
                    }
                    .build()
            countDownAnimator?.start()
        } ?: cancelCallback?.invoke()
    }

    private fun hideShare() {
        shareLayout.visibility = View.GONE
        nextLayout.visibility = View.GONE
    }

    private fun showAd(advertise: Advertise) {
        adContainer.visibility = View.VISIBLE
        adCountDown.visibility = View.VISIBLE
        (advertise.view.parent as? ViewGroup)?.removeView(advertise.view)
        // The ad view is first removed from any earlier parent, because ViewGroup.addView throws
        // IllegalStateException for a child that already has one.
        adContainer.addView(advertise.view)
        advertise.view.setAdSize(ADSize(640, 360))
        advertise.view.render()
        countDownTimer?.cancel()
        // 15000 ms in total with a 1000 ms tick. onTick shows whole seconds rounded down, so 14600
        // ms left shows 14.
        countDownTimer = object : CountDownTimer(15000, 1000) {
            override fun onFinish() {
                hideAd()
                showShare()
            }

            override fun onTick(millisUntilFinished: Long) {
                adCountDown.text = getFormattedString(R.string.ad_count_down, millisUntilFinished / 1000)
            }
        }
        countDownTimer?.start()
    }

    private fun hideAd() {
        advertise?.view?.destroy()
        advertise = null
        // Removing every child clears the ad view, so a later showAd adds into an empty container.
        adContainer.removeAllViews()
        adContainer.visibility = View.GONE
        adCountDown.visibility = View.GONE
    }

    private fun showCompletePage() {
        container.visibility = View.VISIBLE
        // Both parts are hidden first so nothing from an earlier completion stays on screen.
        hideShare()
        hideAd()
        // hideAd has just cleared advertise, so only this call decides whether an ad is shown.
        // With no ad, the share page is shown at once.
        advertise = advertiseCallback?.invoke()
        advertise?.apply { showAd(this) } ?: showShare()
    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        // All three conditions must hold. Any other player event hides the page and stops the
        // countdowns, but it leaves an ad in place.
        if (eventCode == -99016
                && playerStateGetter?.state == IPlayer.STATE_PLAYBACK_COMPLETE
                && !groupValue.getBoolean("error_show")) {
            showCompletePage()
            return
        }
        container.visibility = View.GONE
        countDownTimer?.cancel()
        countDownAnimator?.cancel()
    }

    override fun getCoverLevel(): Int = levelMedium(25)

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {
        // Only this code is handled. It hides the page and stops the slide but leaves the ad timer
        // running.
        if (eventCode == -111) {
            container.visibility = View.GONE
            countDownAnimator?.cancel()
        }
    }

    // platform: 1000 Weibo, 1001 WeChat, 1002 WeChat friends
    private fun shareVideo(platform: Int) {
        // data_source must be a non-null VideoDataSource, otherwise a cast here throws.
        val status = (groupValue.get<Any>("data_source")
                as DataSource).let {
            it as VideoDataSource
        }.status
        // The context must be a BaseActivity, otherwise this cast throws.
        val activity = context as BaseActivity
        // Weibo first closes the next card and calls cancelCallback. A logged-in user then gets a
        // VideoShareWeiboEvent, while a logged-out user, like the other platforms, goes to
        // ShareVideoHelper.
        if (platform == 1000) {
            nextLayout.visibility = View.GONE
            countDownAnimator?.cancel()
            cancelCallback?.invoke()
            if (LoginManager.isLoggedIn()) {
                EventBusHelper.postEvent(VideoShareWeiboEvent(status, pageId))
                return
            }
        }
        ShareVideoHelper.shareToPlatform(activity, platform, status, pageId)
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {

    }
}
