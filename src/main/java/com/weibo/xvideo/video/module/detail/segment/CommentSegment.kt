/*
 * Manages the comment list under a video detail header: it fills a recycler adapter from
 * DetailData, pages more comments in, and lets the user post, reply to and delete comments. The
 * header view sits at adapter position 0, so every click position is shifted by the adapter's
 * header count before indexing comments. Posting and replying go through an InputView opened
 * behind a login check, and the reply target fields plus the inputText draft are shared between
 * the click handlers, resetReply and sendComment. The host is told through callbacks when playback
 * should pause, when the draft text changes and which empty state to show. isScrollPending links
 * scrollToComments and scrollToTop, so repeated calls alternate between the comments and the top.
 */
package com.weibo.xvideo.video.module.detail.segment

import android.content.DialogInterface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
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
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.entity.Comment
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.item.CommentItem
import com.weibo.xvideo.module.login.LoginFactor
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.deleteComment
import com.weibo.xvideo.module.manager.postComment
import com.weibo.xvideo.module.view.InputView
import com.weibo.xvideo.util.formatCountChinese
import com.weibo.xvideo.util.isListNotEmpty
import com.weibo.xvideo.video.R
import com.weibo.xvideo.video.module.detail.DetailData

class CommentSegment(activity:BaseActivity, header:View, private val recyclerView:RecyclerViewEx,
                     data:DetailData, private val playFactorListener:(Boolean) -> Unit,
                     private val onInputTextChange:(CharSequence) -> Unit,
                     private val onEmptyStateChange:(Int) -> Unit, fragment:BaseFragment?):BaseSegment<DetailData>(activity, fragment, data), OnLoadMoreListener, RecyclerViewClickSupport.OnItemClickListener, RecyclerViewClickSupport.OnItemLongClickListener {

    /**
     * Title inside the header; its top edge is the scroll target when jumping to the comments, and
     * its text shows the formatted comment count.
     */
    private val titleView: TextView = header.findViewById(R.id.video_comment_title)
    private val layoutManager:LinearLayoutManager = LinearLayoutManager(activity)
    private val adapter:BaseRecyclerCommonAdapter<Comment>
    /**
     * Draft text kept between input sessions and reported to the host through onInputTextChange.
     */
    private var inputText = ""
    // 0: comment on the status, 1: reply to a comment
    private var replyMode = 0
    /**
     * Target of a reply, set from the tapped comment and cleared by resetReply only when no draft
     * is pending.
     */
    private var replyId:Long? = null
    private var replyUserId:Long? = null
    private var replyUserName:String? = null
    /**
     * Set after scrolling to the comments, so the next scrollToTop goes back to position 0 even
     * while the header is still the last visible row.
     */
    private var isScrollPending = false

    init {
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.setOnItemClickListener(this)
        recyclerView.setOnItemLongClickListener(this)
        adapter = object : BaseRecyclerCommonAdapter<Comment>(recyclerView) {
            override fun createItem(type:Any?):Item<Comment> {
                return CommentItem()
            }
        }
        // The header becomes adapter position 0; comment rows start at getHeaderCount().
        adapter.addHeaderView(header)
        adapter.setOnLoadMoreListener(this)
        recyclerView.adapter = adapter
    }
    
    fun refreshHeader() {
        data.status?.run {
            refreshTitle(commentCount)
            setTitleVisibility(View.VISIBLE)
        }
    }

    fun setComments(list:ArrayList<Comment>?) {
        adapter.setData(list)
        // The adapter's more-to-load flag follows DetailData, so paging stops once the data
        // reports no further comments.
        adapter.setHasMore(data.hasMore)
    }

    fun clearComments() {
        adapter.clear()
        // Turning off hasMore keeps onLoadMore from firing on an empty list.
        adapter.setHasMore(false)
    }

    fun setTitleVisibility(visibility:Int) {
        titleView.visibility = visibility
    }

    /**
     * True whenever the adapter holds at least one comment row, regardless of whether further
     * pages exist.
     */
    fun hasMoreComments():Boolean {
        return !adapter.isEmpty()
    }

    override fun onItemClick(recyclerView:RecyclerView?, position:Int, view:View?) {
        // With one header, a tap at position 3 gives itemPosition 2; a tap on the header gives -1
        // and is ignored by the range check.
        val itemPosition = position - adapter.getHeaderCount()
        if (itemPosition in 0 until adapter.getDataSize()) {
            replyMode = 1
            replyId = adapter.getItem(itemPosition).cid
            replyUserName = adapter.getItem(itemPosition).user.nickname
            replyUserId = adapter.getItem(itemPosition).user.uid
            // A new reply target discards any earlier draft so text is not carried from one reply
            // to another.
            inputText = ""
            showCommentInput()
        }
    }

    override fun onItemLongClick(recyclerView:RecyclerView?, position:Int, view:View?):Boolean {
        val itemPosition = position - adapter.getHeaderCount()
        if (itemPosition in 0 until adapter.getDataSize()) {
            val item = adapter.getItem(itemPosition)
            // Deletion is offered only for the signed-in user's own comments and only when a
            // status is loaded; otherwise false lets the long press fall through.
            if (LoginManager.isCurrentUser(item.user) && data.status != null) {
                val cid = item.cid
                showDeleteDialog(cid, data.status!!)
                return true
            }
        }
        return false
    }

    override fun onLoadMore() {
        if (!NetworkUtil.isNetworkAvailable(mActivity)) {
            // The load-more spinner must be stopped even when no request is made, or paging would
            // stay stuck in the loading state.
            adapter.finishLoadMore()
            ToastUtil.showResource(R.string.error_network)
            return
        }
        data.loadMore(mActivity, { list ->
            adapter.finishLoadMore()
            adapter.setHasMore(data.hasMore)
            if (list.isListNotEmpty()) {
                adapter.addData(list)
            }
        }, {
            // A generic failure toast appears only when ErrorCode.showErrorToast returns false for
            // the error code; a null error shows nothing.
            if (it != null && !ErrorCode.showErrorToast(it.errorCode)) {
                ToastUtil.showResource(R.string.load_more_failed)
            }
            adapter.finishLoadMore()
        })
    }

    fun scrollToTop() {
        // Position 0 is the header, so a last visible position above 0 means comments are on
        // screen; then this goes to the top, otherwise it jumps down to the comments.
        if (layoutManager.findLastVisibleItemPosition() > 0 || isScrollPending) {
            recyclerView.smoothScrollToPosition(0)
            isScrollPending = false
        } else {
            scrollToComments()
        }
    }

    fun scrollToComments() {
        if (!adapter.isEmpty()) {
            // Smooth scrolling to position 1 only brings the first comment into view; once
            // scrolling goes idle, the listener removes itself and adds a correction so the title
            // lines up with the top.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(rv:RecyclerView, newState:Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        recyclerView.removeOnScrollListener(this)
                        recyclerView.scrollBy(0, titleView.top - recyclerView.computeVerticalScrollOffset())
                        isScrollPending = true
                    }
                }
            })
            recyclerView.smoothScrollToPosition(1)
        } else {
            // With no comments there is no position 1 to target, so the scroll distance is taken
            // directly from the title's top minus the current scroll offset.
            recyclerView.smoothScrollBy(0, titleView.top - recyclerView.computeVerticalScrollOffset())
            isScrollPending = true
        }
    }

    fun resetReply() {
        // A pending draft keeps its reply target, so reopening the input continues the same reply.
        if (inputText.isEmpty()) {
            replyMode = 0
            replyId = null
            replyUserName = null
            replyUserId = null
        }
        showCommentInput()
    }

    private fun showCommentInput() {
        // The input opens only through DelayAction with a LoginFactor attached, and the reset
        // clears whatever earlier action the shared instance held.
        DelayAction.getInstance().reset().addFactor(LoginFactor(mActivity)).setAction(object : Action {
            override fun execute() {
                // Replies show the reply prefix followed by the target's nickname; plain comments
                // use the generic hint.
                val hint = if (!TextUtils.isEmpty(replyUserName)) {
                    mActivity.getString(R.string.comment_replay) + replyUserName
                } else {
                    mActivity.getString(R.string.comment_hint)
                }
                InputView(mActivity).show(hint, inputText, { view, text ->
                    if (text.isEmpty()) {
                        ToastUtil.showResource(R.string.comment_no_data)
                        return@show
                    }
                    // Without a network the input stays open with its text, and only the keyboard
                    // is hidden so the user can retry.
                    if (!NetworkUtil.isNetworkAvailable(mActivity)) {
                        ToastUtil.showResource(R.string.error_network)
                        view.hideKeyboard()
                        return@show
                    }
                    updateInputText(text)
                    data.status?.run { sendComment(this, text) }
                    view.dismiss()
                }, { text ->
                    updateInputText(text)
                    playFactorListener(false)
                })
                // Playback is held while the input is on screen.
                playFactorListener(true)
            }
        }).start()
    }

    private fun updateInputText(text:String) {
        inputText = text
        onInputTextChange(text)
    }

    private fun sendComment(status:Status, text:String) {
        // The callback clears the draft whether or not a comment came back, and the tracking event
        // is sent in both cases.
        postComment(status, text, replyMode, replyId, replyUserId, mActivity, mActivity) {
            inputText = ""
            onInputTextChange("")
            onEmptyStateChange(ErrorView.STATE_HIDE)
            if (it != null) {
                // Index 0 of the data places the new comment directly under the header.
                adapter.addItem(0, it.comment)
                // postComment has raised the count, so the title matches the inserted row without a
                // reload.
                refreshTitle(status.commentCount)
                setTitleVisibility(View.VISIBLE)
                // Waits 200 ms for the inserted row to lay out; a positive offset scrolls down to
                // the title, a negative one routes through scrollToComments, and zero leaves the
                // list as it is.
                recyclerView.postDelayed({
                    val offset = titleView.top - recyclerView.computeVerticalScrollOffset()
                    if (offset > 0) {
                        recyclerView.scrollBy(0, titleView.top - recyclerView.computeVerticalScrollOffset())
                        isScrollPending = true
                    } else if (offset < 0) {
                        scrollToComments()
                    }
                }, 200L)

            }
            ActionTracker.trackEvent(pageId, "109")
        }
    }

    private fun showDeleteDialog(commentId:Long, status:Status) {
        // The dialog is not cancelable, so only the cancel and ok buttons close it.
        val dialog:SimpleAlertDialog = SimpleAlertDialog.createBuilder(mActivity)
                .setMessage(R.string.delete_this_comment, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                .setCancelable(false)
                .setLeftButton(R.string.cancel)
                .setRightButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog:DialogInterface, which:Int) {
                        dialog.dismiss()
                        // The delete request starts only after the dialog is dismissed; the
                        // dismiss listener releases playback first.
                        deleteComment(status, commentId, status.type, mActivity, mActivity, {
                            if (it != null) {
                                adapter.getData()?.run {
                                    // Removal waits 100 ms, so the emptiness check below is
                                    // posted with the same delay and runs after the row is gone.
                                    firstOrNull { it.cid == commentId }?.let { comment ->
                                        recyclerView.postDelayed({
                                            adapter.removeItem(comment)
                                        }, 100L)
                                    }
                                }
                                recyclerView.postDelayed({
                                    if (adapter.isEmpty()) {
                                        // 3: empty state for comments
                                        onEmptyStateChange(ErrorView.STATE_EMPTY)
                                        refreshTitle(0)
                                    } else {
                                        refreshTitle(status.commentCount)
                                    }
                                }, 100L)
                            } else {
                                // On failure the list is left unchanged and any load-more spinner
                                // is stopped.
                                adapter.finishLoadMore()
                            }
                        })
                    }

                })
                .create()
        // Playback is paused while the confirmation dialog is visible and resumed when it closes.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog:DialogInterface?) {
                playFactorListener(true)
            }
        })
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog:DialogInterface?) {
                playFactorListener(false)
            }
        })
        dialog.show()

    }

    private fun refreshTitle(count:Int) {
        // The comment_title string is expected to contain one format slot for the count string
        // produced by formatCountChinese.
        titleView.text = String.format(mActivity.getString(R.string.comment_title), count.formatCountChinese())
    }

}
