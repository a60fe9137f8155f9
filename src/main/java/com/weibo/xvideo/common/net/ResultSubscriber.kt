/*
 * Subscriber for responses that carry no payload. A successful Result goes whole to onSuccess. Any
 * other result becomes an ApiException built from its code and msg, and stream errors go through
 * handleError to onFailed. If an owner is given, ON_DESTROY disposes it.
 */
package com.weibo.xvideo.common.net

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.subscribers.DisposableSubscriber

class ResultSubscriber(
    owner: LifecycleOwner? = null,
    private val onSuccess: (Result) -> Unit = {},
    private val onFailed: (ApiException) -> Unit = { ErrorCode.showErrorToast(it.errorCode) }
) : DisposableSubscriber<Result>(), LifecycleObserver {

    init {
        owner?.lifecycle?.addObserver(this)
    }

    override fun onNext(t: Result) {
        handleResult(t)
    }

    override fun onComplete() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (!isDisposed) {
            dispose()
        }
    }

    fun handleResult(result: Result) {
        // Casting selects the DisposableSubscriber extension over this member, which would
        // otherwise call itself.
        if ((this as DisposableSubscriber<*>).handleResult(result)) {
            onSuccess(result)
        } else {
            onFailed(handleError(ApiException(result.getCode(), result.getMsg())))
        }
    }

    override fun onError(t: Throwable) {
        onFailed(handleError(t))
    }
}
