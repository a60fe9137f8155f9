/*
 * Shows a story's comments in a full-screen popup built around a sliding panel, and lets the user
 * post comments or replies and delete their own comments by long press. show() inflates the views,
 * fills the adapter from the comments cached on StoryDetailData, dims the window and registers
 * this segment as a comment-data listener. Network loads go through data.loadComment, and their
 * results come back through commentDataChangeSuccess or commentDataChangeFailed. The reply fields
 * are set by item clicks and read by sendComment for both panel and fast comments. Draft text is
 * kept in replyContent for the panel input and in fastReplyHint for the fast-reply view.
 */
package com.weibo.xvideo.story.module.segment

import android.content.DialogInterface
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.cd.base.view.panel.SlidingUpPanelLayout
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.emotion.EmotionHelper
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.entity.Comment
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.response.CommentListResponse
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.module.item.CommentItem
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.deleteComment
import com.weibo.xvideo.module.manager.postComment
import com.weibo.xvideo.module.view.InputView
import com.weibo.xvideo.story.R
import com.weibo.xvideo.story.data.StoryDetailData
import com.weibo.xvideo.story.module.protocol.StoryCommentProtocol
import com.weibo.xvideo.util.formatCountWan
import com.weibo.xvideo.util.getString

/**
 * playFactorListener gets true when the popup opens and false when it is dismissed.
 * supportFastComment only sets the fast_reply view's visibility; its click handler is attached
 * either way.
 */
class StoryCommentSegment(
    activity: BaseActivity,
    fragment: BaseFragment,
    storyDetailData: StoryDetailData,
    private val playFactorListener: (isShowing: Boolean) -> Unit,
    supportFastComment: Boolean
) : BaseSegment<StoryDetailData>(activity, fragment, storyDetailData), OnLoadMoreListener, RecyclerViewClickSupport.OnItemClickListener, RecyclerViewClickSupport.OnItemLongClickListener, StoryDetailData.CommentDataChange, StoryCommentProtocol {

    /**
     * These views are assigned in initView, which show() calls, so they must not be touched before
     * the first show().
     */
    private lateinit var rootView: SlidingUpPanelLayout
    private lateinit var recyclerView: RecyclerViewEx
    private lateinit var inputCommentView: TextView
    private lateinit var emptyView: ErrorView
    private lateinit var commentCountView: TextView
    private lateinit var closeButton: ImageView
    private lateinit var mainLayout: FrameLayout
    /**
     * Stays null until initView runs, so calling dismissPopup before show() leaves the popup
     * untouched.
     */
    private var popupWindow: PopupWindow? = null
    private lateinit var adapter: BaseRecyclerCommonAdapter<Comment>

    /**
     * Set to 1 by onItemClick and reset to 0, along with the other reply fields, when the input is
     * opened with an empty draft; it is passed on to postComment.
     */
    private var replyIndex = 0
    private var replyId: Long? = null

    /**
     * replyUserId goes to postComment, while replyUserName is only used to build the input hint.
     */
    private var replyUserId: Long? = null
    private var replyUserName: String? = null
    /**
     * Panel draft text. While it is non-empty, reopening the input keeps the earlier reply target.
     * It is cleared on dismiss, after a send and on item click.
     */
    private var replyContent = ""

    /**
     * Looked up in the fragment's layout, not the popup's, so it works before show() and without
     * the panel.
     */
    private val fastReplyView = fragment.findViewById<TextView>(R.id.fast_reply)

    /**
     * Fast-reply draft, passed to InputView as its initial text and cleared in the postComment
     * callback of every fast send.
     */
    private var fastReplyHint = ""

    init {
        if (supportFastComment) {
            fastReplyView.visibility = View.VISIBLE
        } else {
            fastReplyView.visibility = View.GONE
        }
        fastReplyView.throttleClick {
            showSendFastCommentView()
        }
    }

    /**
     * Inflates a fresh layout and popup each time it is called.
     */
    private fun initView() {
        val view = UIHelper.inflate(mActivity, R.layout.vw_video_comment_layout) as View
        rootView = view.findViewById(R.id.root_layout)
        recyclerView = view.findViewById(R.id.recycler_view)
        inputCommentView = view.findViewById(R.id.reply_edit)
        emptyView = view.findViewById(R.id.error_view)
        commentCountView = view.findViewById(R.id.count_text)
        closeButton = view.findViewById(R.id.comment_close)
        mainLayout = view.findViewById(R.id.main_layout)

        popupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow?.animationStyle = R.style.input_frame_anim
        // Undoes what show() set up: it restores window alpha to 1, collapses the panel, drops the
        // draft and reports false to playFactorListener.
        popupWindow?.setOnDismissListener {
            rootView.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            val params = mActivity.window.attributes
            params.alpha = 1f
            mActivity.window.attributes = params
            replyContent = ""
            playFactorListener(false)
        }

        adapter = object : BaseRecyclerCommonAdapter<Comment>(recyclerView) {
            override fun createItem(type: Any): Item<Comment> {
                return CommentItem()
            }
        }
        adapter.setOnLoadMoreListener(this)
        // Starts with no load-more; loadComments(true) sets it from data.hasMore when cached
        // comments exist.
        adapter.setHasMore(false)

        val manager = androidx.recyclerview.widget.LinearLayoutManager(mActivity)
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        recyclerView.setOnItemClickListener(this)
        recyclerView.setOnItemLongClickListener(this)
        // Seeds the list from the shared cache, which sendComment and the delete path keep in
        // sync.
        adapter.setData(data.comments)
        emptyView.setContentView(recyclerView)

        emptyView.throttleClick {
            // 1: load failed, tap to retry
            if (emptyView.getState() == ErrorView.STATE_ERROR) {
                loadComments(true)
            }
        }
        commentCountView.isClickable = true
        // Also recomputed after each panel send, from data.status.commentCount.
        commentCountView.text = String.format(mActivity.getString(R.string.comment_title), data.status.commentCount.formatCountWan())
        closeButton.throttleClick {
            dismissPopup()
        }
        rootView.keepScreenOn = false
        rootView.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        rootView.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {

            }

            // Sliding the panel down to COLLAPSED closes the whole popup.
            override fun onPanelStateChanged(
                panel: View, previousState: SlidingUpPanelLayout.PanelState,
                newState: SlidingUpPanelLayout.PanelState) {
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    dismissPopup()
                }
            }

        })
        // An empty draft means a new top-level comment. A non-empty draft keeps the earlier reply
        // target, so the reply continues.
        inputCommentView.throttleClick {
            if (replyContent.isEmpty()) {
                replyIndex = 0
                replyId = null
                replyUserName = null
                replyUserId = null
            }
            showSendCommentView()
        }
        mainLayout.throttleClick {
            dismissPopup()
        }
    }

    /**
     * Closes the popup and unregisters the listener whenever the segment becomes hidden.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (!visible) {
            dismissPopup()
        }
    }

    /**
     * Fast comments reuse the current reply fields, so after tapping a comment the hint reads
     * comment_replay plus that nickname, and the post goes out as a reply.
     */
    private fun showSendFastCommentView() {
        DelayAction
            .getInstance()
            .reset()
            .addFactor(LoginFactor(mActivity))
            .setAction(object : Action {
                override fun execute() {
                    val hint: String
                    if (!TextUtils.isEmpty(replyUserName)) {
                        hint = getString(R.string.comment_replay) + replyUserName
                    } else {
                        hint = getString(R.string.comment_hint)
                    }

                    // The first lambda handles send. The second lambda stores whatever text it
                    // receives as the fast-reply draft.
                    InputView(mActivity).show(hint, fastReplyHint, { view, text ->
                        if (text.isEmpty()) {
                            ToastUtil.showResource(R.string.comment_no_data)
                        } else {
                            // When offline, the input stays open with its text so the user can
                            // retry.
                            if (!NetworkUtil.isNetworkAvailable(mActivity)) {
                                ToastUtil.showResource(R.string.error_network)
                                view.hideKeyboard()
                                return@show
                            }
                            setFastReplyText(text)
                            sendComment(text, true)

                            view.dismiss()
                        }
                    }, {
                        setFastReplyText(it)
                    })
                }

            })
            .start()
    }

    /**
     * Works like the fast path, but uses the panel draft and flags rootView as showing input until
     * setInputCommentText clears that flag.
     */
    private fun showSendCommentView() {
        DelayAction
            .getInstance()
            .reset()
            .addFactor(LoginFactor(mActivity))
            .setAction(object : Action {
                override fun execute() {
                    rootView.setIsShowInput(true)
                    val hint: String
                    if (!TextUtils.isEmpty(replyUserName)) {
                        hint = getString(R.string.comment_replay) + replyUserName
                    } else {
                        hint = getString(R.string.comment_hint)
                    }

                    InputView(mActivity).show(hint, replyContent, { view, text ->
                        if (text.isEmpty()) {
                            ToastUtil.showResource(R.string.comment_no_data)
                        } else {
                            if (!NetworkUtil.isNetworkAvailable(mActivity)) {
                                ToastUtil.showResource(R.string.error_network)
                                view.hideKeyboard()
                                return@show
                            }
                            setInputCommentText(text)
                            sendComment(text, false)

                            view.dismiss()
                        }
                    }, {
                        setInputCommentText(it)
                    })
                }

            })
            .start()
    }

    /**
     * An empty text clears the view. Any other text is rendered with emotion icons sized to the
     * view's text size.
     */
    private fun setFastReplyText(text: String) {
        fastReplyHint = text

        if (fastReplyHint.isEmpty()) {
            fastReplyView.text = ""
        } else {
            val span = SpannableString(text)
            EmotionHelper.applyAll(mActivity, span, fastReplyView.textSize.toInt())
            fastReplyView.text = span
        }
    }

    /**
     * Besides storing the draft, this is where the show-input flag set in showSendCommentView is
     * switched back off.
     */
    private fun setInputCommentText(text: String) {
        replyContent = text
        if (replyContent.isEmpty()) {
            inputCommentView.text = ""
        } else {
            val span = SpannableString(text)
            EmotionHelper.applyAll(mActivity, span, inputCommentView.textSize.toInt())
            inputCommentView.text = span
        }
        rootView.setIsShowInput(false)
    }

    /**
     * initView must run before loadComments, because loading touches the adapter and emptyView.
     */
    override fun show() {

        initView()
        loadComments(true)

        // Dims the window to 0.6 alpha; the popup's dismiss listener restores 1.
        val params = mActivity.window.attributes
        params.alpha = 0.6f
        mActivity.window.attributes = params
        rootView.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        popupWindow?.showAtLocation(mFragment.view, Gravity.BOTTOM, 0, 0)
        playFactorListener(true)
        data.addListener(this)
    }

    /**
     * Reached from the close button, a main-layout tap, panel collapse, visibility loss and
     * dismiss(). Removing the listener keeps later load results from reaching this popup.
     */
    private fun dismissPopup() {
        popupWindow?.dismiss()
        data.removeListener(this)
    }

    /**
     * Adapter positions include header rows. For example, with one header, position 3 maps to data
     * index 2. Positions outside the data return false, so the click is not consumed.
     */
    override fun onItemLongClick(recyclerView: RecyclerView?, position: Int, view: View?): Boolean {
        val index = position - adapter.getHeaderCount()
        if (index < 0 || index >= adapter.getDataSize()) {
            return false
        }
        val comment = adapter.getItem(index)
        // Only the current user's own comments offer deletion.
        if (LoginManager.isCurrentUser(comment.user)) {
            showDeleteDialog(comment.cid, data.status)
            return true
        }
        return false
    }

    /**
     * Targets the tapped comment as the reply and starts with an empty draft.
     */
    override fun onItemClick(recyclerView: RecyclerView?, position: Int, view: View?) {
        val index = position - adapter.getHeaderCount()
        if (index < 0 || index >= adapter.getDataSize()) {
            return
        }
        replyIndex = 1
        replyId = adapter.getItem(index).cid
        replyUserName = adapter.getItem(index).user.nickname
        replyUserId = adapter.getItem(index).user.uid
        replyContent = ""
        showSendCommentView()
    }

    /**
     * A refresh with cached comments just re-renders the cache without any network call. A refresh
     * with an empty cache, or a load-more call (refresh false), fetches through data.loadComment.
     */
    private fun loadComments(refresh: Boolean) {
        if (refresh && data.comments.size > 0) {
            adapter.setHasMore(data.hasMore)
            adapter.notifyDataSetChanged()
            return
        }

        // The error state replaces the list only when it is empty, so rows already shown stay
        // visible. finishLoadMore ends any pending load-more.
        if (!NetworkUtil.isNetworkAvailable(mActivity)) {
            if (adapter.isEmpty) {
                emptyView.setState(ErrorView.STATE_ERROR)
            }
            ToastUtil.showResource(R.string.error_network)
            adapter.finishLoadMore()
            return
        }
        if (adapter.isEmpty) {
            emptyView.setState(ErrorView.STATE_LOADING)
        }
        data.loadComment(mFragment)
    }

    override fun onLoadMore() {
        loadComments(false)
    }

    /**
     * Here data is the response, not the segment's StoryDetailData; its comments are appended. The
     * empty state shows only when the adapter has no rows at all.
     */
    override fun commentDataChangeSuccess(data: CommentListResponse) {
        adapter.finishLoadMore()
        adapter.addData(data.comments)
        if (adapter.getDataSize() == 0) {
            adapter.setHasMore(false)
            emptyView.setState(ErrorView.STATE_EMPTY)
        } else {
            adapter.setHasMore(data.hasMore())
            emptyView.setState(ErrorView.STATE_HIDE)
        }
    }

    /**
     * The toast is shown only while the popup is visible.
     */
    override fun commentDataChangeFailed() {
        adapter.finishLoadMore()
        emptyView.setState(if (adapter.isEmpty) 1 else 0)
        if (popupWindow?.isShowing == true) {
            ToastUtil.showResource(R.string.error_network)
        }
    }

    /**
     * Both paths post with the current reply fields.
     */
    private fun sendComment(text: String, isFast: Boolean) {
        postComment(
            data.status,
            text,
            replyIndex,
            replyId,
            replyUserId,
            mFragment,
            mActivity
        ) {
            if (isFast) {
                setFastReplyText("")
            } else {
                // A returned comment is added at index 0 to both the cache and the adapter, so the
                // next show() sees it too, and the list scrolls to it.
                if (it != null) {
                    data.comments.add(0, it.comment!!)
                    adapter.addItem(0, it.comment!!)
                    recyclerView.scrollToPosition(0)
                }
                // The draft is cleared and the count refreshed even when no comment came back.
                replyContent = ""
                inputCommentView.text = ""
                emptyView.setState(ErrorView.STATE_HIDE)
                commentCountView.text = String.format(mActivity.getString(R.string.comment_title), data.status.commentCount.formatCountWan())
            }
            ActionTracker.trackEvent(pageId, "109")
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by back or an outside tap; only
     * the right button deletes.
     */
    private fun showDeleteDialog(commentId: Long, status: Status) {
        SimpleAlertDialog.createBuilder(mActivity)
            .setMessage(R.string.delete_this_comment, Gravity.CENTER)
            .setCancelable(false)
            .setLeftButton(R.string.cancel)
            .setRightButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                deleteComment(
                    status,
                    commentId,
                    status.type,
                    mFragment,
                    mActivity
                ) {
                    if (it != null) {
                        // Finds the row by cid. It leaves the cache at once but leaves the adapter
                        // only after the 100 ms post on rootView.
                        val comment = adapter.getData()?.firstOrNull { item -> item.cid == commentId }
                        if (comment != null) {
                            data.comments.remove(comment)
                            rootView.postDelayed({
                                adapter.removeItem(comment)
                                if (adapter.isEmpty) {
                                    emptyView.setState(ErrorView.STATE_EMPTY)
                                }
                            }, 100)
                        }
                        // The emptiness check runs after the delayed removal, so the empty state
                        // shows once the last row is gone.
                    } else {
                        // When deletion returns nothing, the list is left unchanged apart from
                        // ending any pending load-more.
                        adapter.finishLoadMore()
                    }
                }
            })
            .create().show()
    }

    /**
     * Closes the popup through the same path as the in-popup controls.
     */
    override fun dismiss() {
        dismissPopup()
    }

}
