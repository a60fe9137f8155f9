/*
 * Pages one status's comments into a shared list and notifies registered listeners of each result.
 * loadComment uses the loading flag to guard against overlapping requests and resets the cursor to
 * "-1" when the list is empty. It stops once the server has reported no more data and the cursor
 * is "0". Callers add and remove listeners, and each listener receives every success or failure.
 */
package com.weibo.xvideo.story.data

import androidx.lifecycle.LifecycleOwner
import com.weibo.cd.base.segment.IData
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.data.entity.Comment
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.response.CommentListResponse
import com.weibo.xvideo.util.isListNotEmpty

class StoryDetailData : IData {
    /**
     * Must be assigned before loadComment, which reads its lid and type.
     */
    lateinit var status: Status
    private var loading = false
    val comments = ArrayList<Comment>()
    var hasMore = true
    var cursor = "-1"
    /**
     * A HashSet, so adding the same listener twice registers it only once, and notification order
     * is unspecified.
     */
    private val listeners = HashSet<CommentDataChange>()

    fun loadComment(owner: LifecycleOwner?) {
        if (loading) {
            return
        }
        loading = true
        // An empty list restarts paging from "-1", so the next non-empty page replaces the list
        // rather than appending to it.
        if (comments.size == 0) {
            cursor = "-1"
        }
        if (!hasMore && cursor == "0") {
            loading = false
            return
        }
        com.weibo.xvideo.module.manager.comments(status.lid, status.type, cursor)
                .subscribe(
                        HttpResultSubscriber(owner,
                                { response ->
                                    loading = false
                                    if (response != null) {
                                        if (response.comments.isListNotEmpty()) {
                                            // A "-1" cursor marks a first page, so the list is
                                            // cleared. For example, a 20-item reply leaves exactly
                                            // those 20 comments and stores nextCursor, so the next
                                            // call appends.
                                            if (cursor == "-1") {
                                                comments.clear()
                                            }
                                            comments.addAll(response.comments)
                                            cursor = response.nextCursor!!
                                        }
                                        // An empty page leaves comments and cursor unchanged but
                                        // still updates hasMore and notifies the listeners.
                                        hasMore = response.hasMore()
                                        for (listener in listeners) {
                                            listener.commentDataChangeSuccess(response)
                                        }
                                    }
                                },
                                { e ->
                                    ErrorCode.showErrorToast(e.errorCode)
                                    loading = false
                                    for (listener in listeners) {
                                        listener.commentDataChangeFailed()
                                    }
                                }))
    }

    fun addListener(listener: CommentDataChange) {
        listeners.add(listener)
    }

    fun removeListener(listener: CommentDataChange) {
        listeners.remove(listener)
    }

    interface CommentDataChange {
        fun commentDataChangeSuccess(data: CommentListResponse)
        fun commentDataChangeFailed()
    }
}
