/*
 * Subscriber that turns each HttpResult into a call to onSuccess with the payload, or to onFailed
 * with an ApiException. Stream errors also reach onFailed through handleError. If an owner is
 * given, it registers as a lifecycle observer and disposes itself on ON_DESTROY.
 */
package com.weibo.xvideo.common.net

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.subscribers.DisposableSubscriber

class HttpResultSubscriber<T>(
    owner: LifecycleOwner? = null,
    private val onSuccess: (T) -> Unit = {},
    private val onFailed: (ApiException) -> Unit = { ErrorCode.showErrorToast(it.errorCode) }
) : DisposableSubscriber<HttpResult<T>>(), LifecycleObserver {

    init {
        owner?.lifecycle?.addObserver(this)
    }

    override fun onNext(t: HttpResult<T>) {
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

    fun handleResult(result: HttpResult<T>) {
        // The cast hides this member overload, so the DisposableSubscriber extension decides
        // success. The payload may still be null even though it is cast to T.
        if ((this as DisposableSubscriber<*>).handleResult(result)) {
            @Suppress("UNCHECKED_CAST")
            onSuccess(result.getData() as T)
        } else {
            onFailed(handleError(ApiException(result.getCode(), result.getMsg())))
        }
    }

    override fun onError(t: Throwable) {
        onFailed(handleError(t))
    }
}
