/*
 * Turns calls on ApiService.api into top-level helpers that feed results to callbacks, toasts and
 * EventBus events. Most helpers compose RxUtil.ioToMainTransformer and subscribe at once.
 * captcha2, statusInfo2 and comments return the composed Flowable unsubscribed, so the request
 * waits for the caller to subscribe. The like, favorite and comment helpers change the passed
 * Status in place before calling back and posting events, so every listener sees the same updated
 * object. Failures go through ErrorCode.showErrorToast, and a generic message is toasted only when
 * it returns false.
 */
package com.weibo.xvideo.module.manager

import androidx.lifecycle.LifecycleOwner
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.CustomSchedulers
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.net.ApiException
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpParam
import com.weibo.xvideo.common.net.HttpResult
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.common.net.Result
import com.weibo.xvideo.common.net.ResultSubscriber
import com.weibo.xvideo.common.report.ActionReporter
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.CommentEvent
import com.weibo.xvideo.data.event.FavoriteEvent
import com.weibo.xvideo.data.event.PraiseEvent
import com.weibo.xvideo.data.response.CommentListResponse
import com.weibo.xvideo.data.response.CommentResponse
import com.weibo.xvideo.module.config.ConfigResponse
import com.weibo.xvideo.module.login.LoginInfo
import io.reactivex.Flowable

/**
 * onLogin runs when the request is subscribed to, before any result, so the caller can show
 * progress there.
 */
fun login(phone: String, code: String, onLogin: () -> Unit, onSuccess: (info: LoginInfo) -> Unit, onFailed: (ex: ApiException?) -> Unit) {
    ApiService.api.login(phone, code)
            .compose(RxUtil.ioToMainTransformer())
            .doOnSubscribe { onLogin() }
            .observeOn(CustomSchedulers.getMainThreadScheduler())
            .subscribe(HttpResultSubscriber(
                    onSuccess = {
                        if (it != null) {
                            onSuccess(it)
                        } else {
                            // A success response with a null payload is routed to onFailed(null),
                            // so onFailed must accept null as well as an ApiException from a
                            // failed request.
                            onFailed(null)
                        }
                    },
                    onFailed = {
                        onFailed(it)
                    })
            )
}

/**
 * Nothing is sent here; the caller subscribes to the returned stream and handles its HttpResult.
 */
fun captcha2(phone: String) = ApiService.api.captcha(phone)
        .compose(RxUtil.ioToMainTransformer())

/**
 * Both callbacks default to no-ops. onFinish receives null on failure and also on a success whose
 * payload is null, so null alone does not tell the two apart.
 */
fun userProfile(onRequest: () -> Unit = {}, onFinish: (profile: ConfigResponse?) -> Unit = {}) {
    ApiService.api.getUserProfile()
            .compose(RxUtil.ioToMainTransformer())
            .doOnSubscribe { onRequest() }
            .observeOn(CustomSchedulers.getMainThreadScheduler())
            .subscribe(HttpResultSubscriber(
                    onSuccess = {
                        onFinish(it)
                    },
                    onFailed = {
                        onFinish(null)
                    }))
}

/**
 * Like captcha2, this only builds the stream, and the caller owns the subscription.
 */
fun statusInfo2(uid: Long, sid: String, type: Int, cid: String) = ApiService.api.statusInfo(uid, sid, type, cid)
        .compose(RxUtil.ioToMainTransformer())

fun uninterest(status: Status, owner: LifecycleOwner?) {
    // With no network this shows a toast and returns before any request is built, so no subscriber
    // is created.
    if (!NetworkUtil.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtil.showResource(R.string.error_network)
        return
    }
    // The caller gets no callback; the outcome is reported only by toast, and owner is handed to
    // ResultSubscriber.
    ApiService.api.uninterestStatus(status.lid,status.type)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(ResultSubscriber(
                    owner = owner,
                    onSuccess = {
                        ToastUtil.showResource(R.string.do_succeed)
                    },
                    onFailed = {
                        if (!ErrorCode.showErrorToast(it.errorCode)) {
                            ToastUtil.showResource(R.string.do_fail)
                        }
                    }
            ))

}

fun accuse(status: Status, owner: LifecycleOwner?) {
    if (!NetworkUtil.isNetworkAvailable(BaseApplication.instance)) {
        ToastUtil.showResource(R.string.error_network)
        return
    }
    // Besides lid and type, the request carries the status author's uid taken from status.user.
    ApiService.api.accuseStatus(status.lid, status.user.uid,status.type)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(ResultSubscriber(
                    owner = owner,
                    onSuccess = {
                        ToastUtil.showResource(R.string.accuse_success)
                    },
                    onFailed = {
                        if (!ErrorCode.showErrorToast(it.errorCode)) {
                            ToastUtil.showResource(R.string.accuse_failed)
                        }
                    }))
}


/**
 * 点赞
 */
fun praise(status: Status, owner: LifecycleOwner?, onSuccess: (status: Status) -> Unit, onFailed: (status: Status) -> Unit) {
    // Unlike uninterest and accuse, there is no network pre-check here; an offline failure goes
    // through the onFailed branch.
    ApiService.api.addLike(status.lid, status.sid, status.type)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(ResultSubscriber(
                    owner,
                    {
                        // like is set before onSuccess, so the callback, ActionReporter and
                        // PraiseEvent receivers all see like = true on this same object.
                        status.like = true
                        onSuccess(status)
                        ActionReporter.reportLike(status, true)
                        EventBusHelper.postEvent(PraiseEvent(status, true))
                    },
                    {
                        if (!ErrorCode.showErrorToast(it.errorCode)) {
                            ToastUtil.showResource(R.string.do_fail)
                        }
                        // onFailed runs after any toast and receives the status with like
                        // unchanged.
                        onFailed(status)
                    }))
}

/**
 * 取消点赞
 * */
fun unpraise(status: Status, owner: LifecycleOwner?, onSuccess: (status: Status) -> Unit, onFailed: (status: Status) -> Unit) {
    ApiService.api.cancelLike(status.lid, status.sid, status.type)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(ResultSubscriber(
                    owner,
                    {
                        // Mirror of praise: like is cleared first, then the callback runs, the
                        // report is sent and a PraiseEvent with false is posted.
                        status.like = false
                        onSuccess(status)
                        ActionReporter.reportLike(status, false)
                        EventBusHelper.postEvent(PraiseEvent(status, false))
                    },
                    {
                        if (!ErrorCode.showErrorToast(it.errorCode)) {
                            ToastUtil.showResource(R.string.do_fail)
                        }
                        onFailed(status)
                    }))
}

/**
 * Only lid is sent, and unlike praise there is no ActionReporter call.
 */
fun addFavorite(status: Status, owner: LifecycleOwner?, onSuccess: (status: Status) -> Unit, onFailed: (status: Status) -> Unit) {
    ApiService.api.addFavorite(status.lid)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(ResultSubscriber(
                    owner,
                    {
                        // favorite is set in place before onSuccess and the FavoriteEvent, so both
                        // see the new value.
                        status.favorite = true
                        onSuccess(status)
                        EventBusHelper.postEvent(FavoriteEvent(status, true))
                    },
                    {
                        if (!ErrorCode.showErrorToast(it.errorCode)) {
                            ToastUtil.showResource(R.string.favorite_failed)
                        }
                        onFailed(status)
                    }))
}

/**
 * Mirror of addFavorite with favorite set to false and its own failure string.
 */
fun delFavorite(status: Status, owner: LifecycleOwner?, onSuccess: (status: Status) -> Unit, onFailed: (status: Status) -> Unit) {
    ApiService.api.delFavorite(status.lid)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(ResultSubscriber(
                    owner,
                    {
                        status.favorite = false
                        onSuccess(status)
                        EventBusHelper.postEvent(FavoriteEvent(status, false))
                    },
                    {
                        if (!ErrorCode.showErrorToast(it.errorCode)) {
                            ToastUtil.showResource(R.string.cancel_favorite_failed)
                        }
                        onFailed(status)
                    }))
}

/**
 * getCommentList takes lid, cursor, commentId, which differs from this function's parameter order.
 * The stream is returned unsubscribed.
 */
fun comments(lid:Long,commentId: Int,cursor:String): Flowable<HttpResult<CommentListResponse>> {
    return ApiService.api.getCommentList(lid, cursor, commentId)
            .compose(RxUtil.ioToMainTransformer())
}

fun postComment(status: Status, comment: String, reply: Int, replyCommentId: Long?, replyUid: Long?, owner: LifecycleOwner?, activity: BaseActivity?, onFinish: (response: CommentResponse?) -> Unit) {
    // lid and reply are turned into strings, while sid, type and the nullable replyCommentId and
    // replyUid are passed to HttpParam.create as they are.
    val param = HttpParam.create(
            "sid" to status.sid,
            "lid" to status.lid.toString(),
            "comment" to comment,
            "reply" to reply.toString(),
            "reply_comment_id" to replyCommentId,
            "reply_uid" to replyUid,
            "type" to status.type
    )
    // On success the comment count goes up by one before onFinish, then the comment is reported
    // and a CommentEvent is posted. On failure the loading dialog is dismissed and a toast shown,
    // but onFinish is not called.
    ApiService.api.addComment(param)
            .compose(RxUtil.ioToMainTransformer())
            .doOnSubscribe {
                // The loading dialog opens at subscription, and every result path below dismisses
                // it; with a null activity no dialog is shown.
                activity?.showLoading(R.string.comment_sending)
            }
            .observeOn(CustomSchedulers.getMainThreadScheduler())
            .subscribe(HttpResultSubscriber(
                    owner,
                    onSuccess = {
                        activity?.dismissLoading()
                        ToastUtil.showResource(R.string.comment_succeed)
                        status.commentCount = status.commentCount + 1
                        onFinish(it)
                        ActionReporter.reportComment(status, comment)
                        EventBusHelper.postEvent(CommentEvent(status))
                    },
                    onFailed = {
                        activity?.dismissLoading()
                        if (!ErrorCode.showErrorToast(it.errorCode)) {
                            ToastUtil.showResource(R.string.comment_failed)
                        }
                    }
            ))
}

fun deleteComment(status: Status, commentId: Long, commentType: Int, owner: LifecycleOwner?, activity: BaseActivity?, onFinish: (response: Result?) -> Unit) {
    // Here the activity is the context for the check, and onFinish(null) is called, so each path
    // of this function (offline, success and failure) answers the caller.
    if (!NetworkUtil.isNetworkAvailable(activity)) {
        ToastUtil.showResource(R.string.error_network)
        onFinish(null)
        return
    }
    ApiService.api.delComment(status.lid, commentId, commentType)
            .compose(RxUtil.ioToMainTransformer())
            .doOnSubscribe {
                activity?.showLoading(R.string.comment_deleting)
            }
            .observeOn(CustomSchedulers.getMainThreadScheduler())
            .subscribe(ResultSubscriber(
                    owner,
                    {
                        activity?.dismissLoading()
                        ToastUtil.showResource(R.string.del_succeed)
                        // The decrement is clamped at zero: a count of 0 becomes -1 and is then
                        // reset to 0.
                        status.commentCount = status.commentCount - 1
                        if (status.commentCount < 0) {
                            status.commentCount = 0
                        }
                        onFinish(it)
                    },
                    {
                        activity?.dismissLoading()
                        if (!ErrorCode.showErrorToast(it.errorCode)) {
                            ToastUtil.showResource(R.string.del_failed)
                        }
                        // A failed delete ends with onFinish(null), the same value given when
                        // there is no network.
                        onFinish(null)
                    }))
}
