/*
 * Shows one video status with its player, info card, recommendations, comments and bottom bar,
 * each run by a segment that shares one DetailData. onViewCreated takes the status, or builds one
 * from ids, from the arguments, then finds the views before initSegments builds the segments.
 * loadData must run after that, because every segment call goes through nullable fields. Each path
 * binds a status into DetailData and the player, resets the segments, then requests comments. The
 * request's callbacks update every segment and drive the states of the shared emptyView.
 */
package com.weibo.xvideo.video.module.detail

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.transition.Transition
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.extend.TransitionListener
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.video.receiver.VideoActionTrackerHelper
import com.weibo.xvideo.video.R
import com.weibo.xvideo.video.module.detail.segment.BottomBarSegment
import com.weibo.xvideo.video.module.detail.segment.CommentSegment
import com.weibo.xvideo.video.module.detail.segment.PlayerSegment
import com.weibo.xvideo.video.module.detail.segment.RecommendSegment
import com.weibo.xvideo.video.module.detail.segment.VideoInfoSegment

/**
 * Registered with ARouter, so it is opened by this path string rather than by class reference.
 */
@Route(path = "/video/detail_fragment")
class DetailFragment : BaseTrackerFragment() {

    /**
     * Assigned in onViewCreated only after the lid check passes; on the early-finish path they
     * stay unassigned.
     */
    private lateinit var headerView: View
    private lateinit var playerView: View
    private lateinit var emptyView: ErrorView
    private lateinit var bottomBar: View

    /**
     * Null until initSegments runs, so every ?. call made before then, or after an early finish,
     * does nothing.
     */
    private var playerSegment: PlayerSegment? = null
    private var videoInfoSegment: VideoInfoSegment? = null
    private var recommendSegment: RecommendSegment? = null
    private var bottomBarSegment: BottomBarSegment? = null
    private var commentSegment: CommentSegment? = null

    /**
     * Read from "loc_comment" and cleared after the first successful load, so later reloads do not
     * scroll to the comments again.
     */
    private var locateComment = false
    // true when no status was passed in and one was built from the ids in the arguments
    private var localStatus = false

    private val titleBack by bindView<ImageView>(R.id.title_back)
    private val recyclerView by bindView<RecyclerViewEx>(R.id.video_comment_recycler)

    /**
     * One DetailData is shared by all five segments; bindStatus resets it before storing a new
     * status.
     */
    private val detailData = DetailData()
    /**
     * Passed to the info, comment and bottom bar segments, which report a boolean that is
     * forwarded to the player segment.
     */
    private val playFactorListener: (Boolean) -> Unit = { ps ->
        playerSegment?.adjustVisibleCount(ps)
    }

    override fun getPageId() = "1022"

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_detail, container, false)
    }

    override fun onViewCreated(view: View) {
        // The as? cast turns a missing value, or one of another type, into null, which selects the
        // fallback below.
        detailData.status = arguments?.getSerializable("status") as? Status
        detailData.commentCursor = arguments?.getString("cid") ?: "1"
        locateComment = arguments?.getBoolean("loc_comment") ?: false

        // The fallback takes defaults for absent keys; for example, arguments with only lid = 42
        // give a Status with lid 42, sid "" and type 2.
        if (detailData.status == null) {
            localStatus = true
            detailData.status = Status().apply {
                lid = arguments?.getLong("lid", 0) ?: 0
                sid = arguments?.getString("sid", "") ?: ""
                type = arguments?.getInt("type", 2) ?: 2
            }
        } else {
            localStatus = false
        }

        titleBack.setOnClickListener {
            onBackPressed()
        }

        // After the fallback, the status is only rejected by its lid: with no "lid" argument it is
        // 0, and the fragment finishes before any view or segment is set up.
        if (detailData.status == null || detailData.status!!.lid <= 0L) {
            ToastUtil.showResource(R.string.video_not_exist)
            finishCallback?.onFinish()
            return
        }

        playerView = findViewById(R.id.video_layout)
        bottomBar = findViewById(R.id.video_toolbar)

        // The temporary FrameLayout parent lets the header's layout params be resolved without
        // attaching it; the segments that receive headerView place it.
        headerView = UIHelper.inflate(context, R.layout.vw_detail_header, FrameLayout(view.context), false)
        emptyView = headerView.findViewById(R.id.video_error_view)
        // Clicks retry the request only in the error state; clicks while loading, empty or hidden
        // do nothing.
        emptyView.withGreyProgress().throttleClick {
            if (emptyView.state == ErrorView.STATE_ERROR) {
                requestComments()
            }
        }
        setupEmptyHook()

        initSegments()
        loadData()
    }

    private fun setupEmptyHook() {
    }

    /**
     * The player and recommend callbacks both rebind to the picked status, reset the segments and
     * reload the comments. The comment segment sends text to the bottom bar input and state
     * changes to emptyView. The bottom bar asks the comment segment to reset its reply or scroll
     * to the top.
     */
    private fun initSegments() {
        playerSegment = PlayerSegment(mActivity, playerView, detailData, {
            bindStatus(it)
            resetSegments()
            requestComments()
        }, this)
        videoInfoSegment = VideoInfoSegment(mActivity, headerView, detailData, playFactorListener, this)
        recommendSegment = RecommendSegment(mActivity, headerView, detailData, {
            bindStatus(it)
            // A status picked from the recommendations has its auto-play turned off once it is
            // bound; the flag is read only when its playback finishes.
            VideoActionTrackerHelper.markAutoPlayOff(it.lid)
            resetSegments()
            requestComments()
        }, this)
        commentSegment = CommentSegment(mActivity, headerView, recyclerView, detailData, playFactorListener, {
            bottomBarSegment?.setInputText(it)
        }, {
            emptyView.state = it
        }, this)
        bottomBarSegment = BottomBarSegment(mActivity, bottomBar, detailData, playFactorListener, {
            commentSegment?.resetReply()
        }, {
            commentSegment?.scrollToTop()
        }, this)
        // Each field was assigned just above, so the !! assertions hold here; the segments are
        // added to the inherited list in this order.
        segments.addAll(listOf(playerSegment!!, videoInfoSegment!!, recommendSegment!!, commentSegment!!, bottomBarSegment!!))
    }

    private fun loadData() {
        // Only ids are known here, so the player is recreated over a black background and the info
        // card, recommendations and comment title stay hidden until requestComments(true) returns.
        if (localStatus) {
            playerSegment?.recreatePlayer()
            playerSegment?.setContainerBackground(ColorDrawable(Color.BLACK))
            videoInfoSegment?.setCardVisibility(View.GONE)
            recommendSegment?.setCardVisibility(View.GONE)
            commentSegment?.setTitleVisibility(View.GONE)
            emptyView.state = ErrorView.STATE_LOADING
            requestComments(true)
        } else {
            val status = detailData.status ?: return
            // Both flags default to false when absent.
            val allowAnimation = arguments?.getBoolean("allow_animation", false) ?: false
            val newPlayer = arguments?.getBoolean("new_player", false) ?: false
            val enterTransition = activity?.window?.sharedElementEnterTransition
            if (newPlayer) {
                playerSegment?.recreatePlayer()
            }
            // A portrait video is bound at once, before the transition runs; any other video is
            // bound when the transition starts. Both cases keep the header hidden during the
            // transition, then show it, reset the segments and request comments at its end.
            if (allowAnimation && enterTransition != null) {
                val video = status.video
                if (video != null && video.isPortrait()) {
                    enterTransition.addListener(object : TransitionListener {
                        override fun onTransitionStart(transition: Transition) {
                            headerView.visibility = View.GONE
                        }

                        override fun onTransitionEnd(transition: Transition) {
                            // The listener removes itself on end or cancel, so it acts for this
                            // one transition only.
                            transition.removeListener(this)
                            headerView.visibility = View.VISIBLE
                            resetSegments()
                            requestComments()
                        }

                        override fun onTransitionCancel(transition: Transition) {
                            transition.removeListener(this)
                        }
                    })
                    // The playing state is recorded before bindStatus passes keep = true on to
                    // playStatus.
                    playerSegment?.rememberPlayingState()
                    bindStatus(status, true)
                } else {
                    enterTransition.addListener(object : TransitionListener {
                        override fun onTransitionStart(transition: Transition) {
                            headerView.visibility = View.GONE
                            playerSegment?.rememberPlayingState()
                            bindStatus(status, true)
                        }

                        override fun onTransitionEnd(transition: Transition) {
                            transition.removeListener(this)
                            headerView.visibility = View.VISIBLE
                            resetSegments()
                            requestComments()
                        }

                        override fun onTransitionCancel(transition: Transition) {
                            transition.removeListener(this)
                        }
                    })
                }
            } else {
                // With no animation, the same steps run at once in this order.
                playerSegment?.rememberPlayingState()
                bindStatus(status, true)
                resetSegments()
                requestComments()
            }
        }
    }

    /**
     * Clearing detailData first stops data from the previous status carrying over; keep is false
     * by default for statuses picked in the player or recommend segments.
     */
    private fun bindStatus(status: Status, keep: Boolean = false) {
        detailData.reset()
        detailData.status = status
        playerSegment?.playStatus(status, keep)
    }

    /**
     * Hides the recommend card and comment title and clears the comments until the next request
     * refills them; the player, info and bottom bar views refresh from the current detailData.
     */
    private fun resetSegments() {
        recommendSegment?.setCardVisibility(View.GONE)
        commentSegment?.setTitleVisibility(View.GONE)
        commentSegment?.clearComments()
        playerSegment?.update()
        videoInfoSegment?.updateView()
        bottomBarSegment?.refreshStatus()
    }

    /**
     * The loading state and the scroll to the top apply only when a status exists; the request is
     * sent in either case.
     */
    private fun requestComments(loadNew: Boolean = false) {
        if (detailData.status != null) {
            emptyView.state = ErrorView.STATE_LOADING
            emptyView.post {
                emptyView.loadingView.playAnimation()
            }
            recyclerView.scrollToPosition(0)
        }
        // When loadNew is true, the status loaded for the ids in the arguments is played after the
        // load returns, keeping the similar videos and comment paging the load filled in. The black
        // container background and hidden info card set in loadData are restored here.
        detailData.request(mActivity, {
            if (loadNew) {
                val status = detailData.status
                if (status != null) {
                    playerSegment?.setContainerBackground(null)
                    videoInfoSegment?.setCardVisibility(View.VISIBLE)
                    playerSegment?.playStatus(status, true)
                }
            }
            playerSegment?.update()
            videoInfoSegment?.updateView()
            recommendSegment?.updateView()
            commentSegment?.refreshHeader()
            commentSegment?.setComments(it)
            bottomBarSegment?.refreshStatus()
            // A missing comment segment gives null, which is not false, so the empty view is
            // hidden.
            if (commentSegment?.hasMoreComments() == false) {
                emptyView.state = ErrorView.STATE_EMPTY
            } else {
                emptyView.state = ErrorView.STATE_HIDE
            }
            if (locateComment) {
                locateComment = false
                commentSegment?.scrollToComments()
            }
        }, {
            // The error state is what lets a click on emptyView retry. The fragment finishes only
            // for NO_DATA when ErrorCode.showErrorToast returns false, and then after a 200 ms
            // delay posted on titleBack.
            commentSegment?.clearComments()
            recommendSegment?.setCardVisibility(View.GONE)
            emptyView.state = ErrorView.STATE_ERROR
            if (it != null && !ErrorCode.showErrorToast(it.errorCode)) {
                if (ErrorCode.NO_DATA == it.errorCode) {
                    ToastUtil.showResource(R.string.video_not_exist)
                    titleBack.postDelayed({ finishCallback?.onFinish() }, 200)
                }
            }
        })
    }

    /**
     * The player is marked detached before the finish callback runs; the method always returns
     * true, so the back press counts as handled.
     */
    override fun onBackPressed(): Boolean {
        playerSegment?.markDetached()
        finishCallback?.onFinish()
        return true
    }

    override fun onKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        // Key handling is left to the player segment; false means the key was not consumed,
        // including when no segment exists.
        return playerSegment?.handleVolumeKey(keyCode) ?: false
    }
}
