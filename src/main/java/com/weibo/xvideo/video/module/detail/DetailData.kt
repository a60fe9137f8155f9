/*
 * Holds the state of one detail screen: the current status, its list of similar videos and the
 * comment paging cursors. request loads the status with its first page of comments and replaces
 * these fields, and loadMore pages further comments from lastCommentId. preload and releasePreload
 * start and cancel buffering of the video that follows status in statusList, so both depend on the
 * same status and list. reset clears the paging state but keeps status for the next request.
 */
package com.weibo.xvideo.video.module.detail

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.segment.IData
import com.weibo.xvideo.common.net.ApiException
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.data.entity.Comment
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.manager.ApiService
import com.weibo.xvideo.module.manager.comments
import com.weibo.xvideo.module.video.VideoInvalidFactor
import com.weibo.xvideo.module.video.manager.VideoPreloadManager

class DetailData : IData {
    var status: Status? = null
    var statusList: ArrayList<Status>? = null
    var hasMore = false
    /**
     * Sent with every status request and passed to the preload factor; nothing here changes it.
     */
    var commentCursor: String = "1"
    var lastCommentId = "-1"

    fun request(activity: BaseActivity, onSuccess: (comments: ArrayList<Comment>?) -> Unit, onFailed: (err: ApiException?) -> Unit) {
        status?.run {
            ApiService.api.getStatus(lid, sid, type, commentCursor)
                    .compose(RxUtil.ioToMainTransformer())
                    .subscribe(HttpResultSubscriber(activity, {
                        if (it != null) {
                            // keep the known user avatar
                            status?.run {
                                // Carries a non-empty avatar and a positive comment count from the
                                // held status into the response. For example, an old count of 12
                                // replaces whatever count the response carries.
                                val image = user?.image
                                if (image != null && image.isNotEmpty()) {
                                    it.status?.user?.image = image
                                }
                            }
                            // keep the known comment count
                            val count = status?.commentCount ?: 0
                            if (count > 0) {
                                it.status?.commentCount = count
                            }
                            status = it.status
                            statusList = it.similars
                            // With no comment page in the response, the cursor falls back to "-1",
                            // the same value reset uses.
                            lastCommentId = it.comments?.nextCursor ?: "-1"
                            hasMore = it.hasComments()
                            // preload
                            preload(activity)
                            onSuccess(it.comments?.list)
                        } else {
                            onFailed(null)
                        }
                    }, onFailed))
        }
    }

    fun loadMore(activity: BaseActivity, onSuccess: (comments: ArrayList<Comment>?) -> Unit, onFailed: (err: ApiException?) -> Unit) {
        status?.run {
            comments(this.lid, type, lastCommentId)
                    .subscribe(HttpResultSubscriber(activity, {
                        if (it != null) {
                            // A missing cursor becomes "0", and hasMore reports whether the
                            // response says more pages exist.
                            lastCommentId = it.nextCursor ?: "0"
                            hasMore = it.hasMore()
                            onSuccess(it.comments)
                        } else {
                            onFailed(null)
                        }
                    }, onFailed))
        }
    }

    private fun preload(activity: BaseActivity) {
        statusList?.let {
            val index = it.indexOf(status)
            // The range holds only when a following item exists. With size 5, index 3 picks item 4
            // and index 4 picks nothing; an empty list never matches. Index -1, which means status
            // is absent, picks item 0.
            if (index in -1..(it.size - 2)) {
                val next = it[index + 1]
                DelayAction.getInstance().reset()
                        .addFactor(VideoInvalidFactor(activity, next, commentCursor))
                        .setAction(object : Action {
                            override fun execute() {
                                // next.video must be non-null here, because the !! throws
                                // otherwise.
                                VideoPreloadManager.startDownload(next.video!!.videoHdUrl)
                            }
                        })
                        .start()
            }
        }
    }

    fun reset() {
        statusList = null
        hasMore = false
        lastCommentId = "-1"
    }

    fun releasePreload() {
        statusList?.let {
            val index = it.indexOf(status)
            // Uses the same index rule as preload, so the URL cancelled is the one preload queued,
            // as long as status and statusList have not changed in between.
            if (index in -1..(it.size - 2)) {
                VideoPreloadManager.cancel(it[index + 1].video!!.videoHdUrl)
            }
        }
    }

}
