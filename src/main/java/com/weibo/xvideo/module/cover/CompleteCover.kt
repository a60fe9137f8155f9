/*
 * Player cover shown when playback finishes. It offers replay, three share buttons, and auto-play
 * of a next video after a 3000 ms countdown animation. The next video comes from onGetNextVideo,
 * and onPlayNextVideo runs either when the countdown ends or when the next panel is tapped. The
 * only mutable state shared between these paths is the animator. It is replaced on each completion
 * and cancelled by a tap, by the cancel button, or by any other player event. Every view is
 * lateinit, so onCreateCoverView must run before a() or any event handler.
 */
package com.weibo.xvideo.module.cover

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.kk.taurus.playerbase.entity.DataSource
import com.kk.taurus.playerbase.event.BundlePool
import com.kk.taurus.playerbase.receiver.BaseCover
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.video.VideoDataSource
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.ViewAnimator
import com.weibo.xvideo.extend.rxClick
import com.weibo.xvideo.module.share.WechatManager
import com.weibo.xvideo.module.util.ShareVideoUtil
import com.weibo.xvideo.module.util.VideoUtil

/**
 * Both callbacks may be null. When onGetNextVideo is null or returns null, the next-video panel
 * stays hidden and nothing auto-plays.
 */
class CompleteCover(context: Context,
                    private val onGetNextVideo: (() -> Status?)?,
                    private val onPlayNextVideo: ((Status) -> Unit)?) : BaseCover(context) {

    private lateinit var container: RelativeLayout
    private lateinit var replay: TextView
    private lateinit var weibo: TextView
    private lateinit var wechat: TextView
    private lateinit var friends: TextView
    private lateinit var nextLayout: RelativeLayout
    private lateinit var countDownView: ImageView
    private lateinit var nextCover: ImageView
    private lateinit var nextDuration: TextView
    private lateinit var nextTitle: TextView
    private lateinit var cancel: ImageView
    /**
     * Holds the countdown currently running, or null before the first completion.
     */
    private var animator: ViewAnimator? = null

    /**
     * Hides both WeChat share buttons when the WeChat app is not installed. It reads the views, so
     * onCreateCoverView must already have run.
     */
    override fun a() {
        super.a()
        val gone = if (!WechatManager.isWXAppInstalled) View.GONE else View.VISIBLE
        wechat.visibility = gone
        friends.visibility = gone
    }

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {

    }

    override fun onCreateCoverView(context: Context): View? {
        val view = View.inflate(context, R.layout.vw_video_complete, null)
        container = view.findViewById(R.id.container)
        replay = view.findViewById(R.id.replay)
        replay.rxClick {
            val bundle = BundlePool.a()
            bundle.putInt("int_data", 0)
            requestReplay(bundle)
        }
        weibo = view.findViewById(R.id.weibo)
        weibo.rxClick {
            // Expects the group's "data_source" entry to be a VideoDataSource. The cast fails if
            // it holds another type or nothing.
            val status = (groupValue.get<DataSource>("data_source") as VideoDataSource).status
            ShareVideoUtil.shareToPlatform(context as BaseActivity, 1000, status)
        }
        wechat = view.findViewById(R.id.wechat)
        wechat.rxClick {
            val status = (groupValue.get<DataSource>("data_source") as VideoDataSource).status
            ShareVideoUtil.shareToPlatform(context as BaseActivity, 1001, status)
        }
        friends = view.findViewById(R.id.friends)
        friends.rxClick {
            val status = (groupValue.get<DataSource>("data_source") as VideoDataSource).status
            ShareVideoUtil.shareToPlatform(context as BaseActivity, 1002, status)
        }
        // 连播部分
        nextLayout = view.findViewById(R.id.next_layout)
        nextLayout.rxClick {
            // Asks for the next video again at tap time and ignores the tap if there is none. The
            // countdown is cancelled before the video is played directly.
            val status = onGetNextVideo?.invoke() ?: return@rxClick
            animator?.cancel()
            onPlayNextVideo?.invoke(status)
        }
        countDownView = view.findViewById(R.id.count_down_progress)
        nextCover = view.findViewById(R.id.next_cover)
        nextDuration = view.findViewById(R.id.next_duration)
        nextTitle = view.findViewById(R.id.next_name)
        cancel = view.findViewById(R.id.cancel)
        cancel.rxClick {
            nextLayout.visibility = View.GONE
            animator?.cancel()
        }
        return view
    }

    /**
     * Shows the cover with the next panel hidden by default. The panel is revealed and the
     * countdown started only when a next video exists.
     */
    private fun onPlayComplete() {
        container.visibility = View.VISIBLE
        nextLayout.visibility = View.GONE
        val status = onGetNextVideo?.invoke() ?: return
        nextLayout.visibility = View.VISIBLE
        // The next status must carry a video, because the !! throws otherwise.
        Glide.with(d())
                .load(VideoUtil.formatImageUrl(status.video!!.imageUrl))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(nextCover)
        // The duration is scaled by 1000 before formatting, so 75 becomes 75000.
        nextDuration.text = DateUtil.formatDuration(status.video!!.duration * 1000)
        nextTitle.text = status.title
        // Clears and cancels any earlier countdown first, so repeated completion events never
        // leave two animators running.
        countDownView.clearAnimation()
        animator?.cancel()
        // Slides the countdown view from 0 to the screen width over 3000 ms. onEnd captures this
        // status, so the video that plays is the one shown, even if onGetNextVideo would now
        // return another.
        animator = ViewAnimator.of(countDownView)
                .translationY(0f, ScreenUtil.getScreenWidth())
                .duration(3000L)
                .onEnd { onPlayNextVideo?.invoke(status) }
                .build()
        animator?.start()
    }

    /**
     * Per the inline comment, -99016 means completion. Any other event hides the cover and cancels
     * the countdown, which stops a pending auto-play.
     */
    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        when(eventCode) {
            // playback completed
            -99016 -> onPlayComplete()
            else -> {
                container.visibility = View.GONE
                animator?.cancel()
            }
        }
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {

    }
}
