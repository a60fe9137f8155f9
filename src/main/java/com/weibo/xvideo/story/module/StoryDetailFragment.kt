/*
 * Shows one story page. It reads its setup from the fragment arguments, then builds the play,
 * interact and comment segments. If a Status was passed, it builds them at once; otherwise it
 * first fetches the Status by lid while a pulsing load animation runs. All three segments share
 * one StoryDetailData, and the interact and comment segments report to the play segment through a
 * shared listener. A failed fetch leaves the error view in its error state, where a tap retries.
 * getStatus returns null until loading finishes, which StoryListAdapter relies on when it looks
 * for this fragment's position.
 */
package com.weibo.xvideo.story.module

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.weibo.cd.base.view.ErrorView
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.ViewAnimator
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.manager.statusInfo2
import com.weibo.xvideo.story.R
import com.weibo.xvideo.story.data.StoryDetailData
import com.weibo.xvideo.story.module.segment.StoryCommentSegment
import com.weibo.xvideo.story.module.segment.StoryInteractSegment
import com.weibo.xvideo.story.module.segment.StoryPlaySegment

/**
 * 故事视频
 */
class StoryDetailFragment : BaseTrackerFragment() {
    companion object {
        const val KEY_PAGE_TRACK = "key_page_track"
        const val KEY_PAGE_ID = "key_page_id"
        const val KEY_STATUS = "key_status"
        const val KEY_LID = "lid"
        const val KEY_SUPPORT_FAST_COMPLETE_COMMENT = "support_fast_comment"
    }

    // 模块
    private var playSegment: StoryPlaySegment? = null
    private var interactSegment: StoryInteractSegment? = null
    private var commentSegment: StoryCommentSegment? = null

    private var isLoaded = false
    private var pageId: String? = null
    private var supportFastComment = true
    private val errorView by bindView<ErrorView>(R.id.error_view)
    private var loadAnimView: View? = null
    private var loadAnimator: ViewAnimator? = null

    /**
     * 视频数据
     */
    private val storyDetailData = StoryDetailData()

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_story_detail, container, false)
    }

    override fun onViewCreated(view: View) {
        track(arguments?.getBoolean(KEY_PAGE_TRACK))
        pageId = arguments?.getString(KEY_PAGE_ID, "")
        // Comparing with true turns a missing arguments bundle into false, so the default of true
        // applies only when arguments exist but lack the key.
        supportFastComment = arguments?.getBoolean(KEY_SUPPORT_FAST_COMPLETE_COMMENT, true) == true
        // The view must be looked up before requestStatus below, or showLoadAnim would find no
        // view and skip the animation.
        loadAnimView = findViewById(R.id.load_anim)
        // The adapter puts only a lid for a status without video; that page loads it by lid.
        val status = arguments?.getSerializable(KEY_STATUS) as Status?
        if (status == null) {
            // The placeholder Status carries only the lid; getLong gives 0 for a missing key, and
            // a missing bundle also falls back to 0.
            storyDetailData.status = Status().apply { lid = arguments?.getLong(KEY_LID) ?: 0L }
            requestStatus()
        } else {
            storyDetailData.status = status
            isLoaded = true
            createSegments()
        }

        errorView.throttleClick {
            // Taps only retry while the view is in its error state, so taps made while hidden or
            // in another state do nothing.
            if (errorView.state == ErrorView.STATE_ERROR) {
                requestStatus()
            }
        }
    }

    /**
     * One listener is shared by the interact and comment segments; each Boolean they send goes
     * straight to the play segment's adjustPendingRequests.
     */
    private val playFactorListener: (Boolean) -> Unit = {
        playSegment?.adjustPendingRequests(it)
    }

    /**
     * The pager settled on this page.
     */
    fun onPageSettled() {
        playSegment?.playIfReady()
    }

    fun pausePlayback() {
        playSegment?.playIfReady()
    }

    /**
     * 模块
     */
    private fun createSegments() {
        /**
         * 播放
         */
        playSegment = StoryPlaySegment(mActivity, this, storyDetailData)
        /**
         * 交互
         */
        interactSegment = StoryInteractSegment(mActivity, this, storyDetailData, playFactorListener)
        /**
         * 评论
         */
        commentSegment = StoryCommentSegment(mActivity, this, storyDetailData, playFactorListener, supportFastComment)
        // The forced unwraps hold because the three segments are assigned just above. The comment
        // segment is linked before the segments are registered, and they are added in play,
        // interact, comment order.
        interactSegment?.setCommentProtocol(commentSegment!!)
        segments.add(playSegment!!)
        segments.add(interactSegment!!)
        segments.add(commentSegment!!)
    }

    override fun getPageId(): String {
        // A fragment built without a page id reports an empty string rather than null.
        return pageId ?: ""
    }

    /**
     * 请求视频
     */
    private fun requestStatus() {
        showLoadAnim()
        val status = storyDetailData.status
        // The request is keyed by the lid, sid and type of the placeholder status set in
        // onViewCreated.
        statusInfo2(status.lid, status.sid, status.type, "2")
                .subscribe(HttpResultSubscriber(this, {
                    hideLoadAnim()
                    if (it != null) {
                        // The success branch throws if the response has no status. Otherwise the
                        // fetched status replaces the placeholder before the segments read
                        // storyDetailData.
                        storyDetailData.status = it.status!!
                        isLoaded = true
                        createSegments()
                        pausePlayback()
                        errorView.setState(ErrorView.STATE_HIDE)
                    } else {
                        errorView.setState(ErrorView.STATE_ERROR).setText(R.string.video_not_exist)
                    }
                }, {
                    hideLoadAnim()
                    // NO_DATA gets the not-exist text; every other error code falls to the bare
                    // error state.
                    if (it.errorCode == ErrorCode.NO_DATA) {
                        errorView.setState(ErrorView.STATE_ERROR).setText(R.string.video_not_exist)
                    } else {
                        // The error view shows only its state-1 default.
                        errorView.setState(ErrorView.STATE_ERROR)
                    }
                }))
    }

    /**
     * Until the status is loaded this returns null. The adapter's getItemPosition therefore never
     * matches an unloaded fragment to a list entry.
     */
    fun getStatus(): Status? {
        return if (isLoaded) {
            storyDetailData.status
        } else {
            null
        }
    }

    private fun showLoadAnim() {
        loadAnimView?.let {
            it.visibility = View.VISIBLE
            // Each cycle scales the view from half size to full while alpha goes 0 to 1 to 0 over
            // 500 ms, restarting endlessly until hideLoadAnim cancels it.
            loadAnimator = ViewAnimator.animate(it)
                    .scale(0.5f, 1f)
                    .alpha(0f, 1f, 0f)
                    .duration(500)
                    .repeatCount(ValueAnimator.INFINITE)
                    .repeatMode(ValueAnimator.RESTART)
                    .start()
        }
    }

    private fun hideLoadAnim() {
        loadAnimView?.visibility = View.GONE
        loadAnimator?.cancel()
    }
}
