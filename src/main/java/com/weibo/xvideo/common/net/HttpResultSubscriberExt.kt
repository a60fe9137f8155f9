/*
 * Works like HttpResultSubscriber, except the response data is a map and only the entry under key
 * is delivered to onSuccess. Failed results and stream errors reach onFailed through handleError.
 * If an owner is given, its ON_DESTROY disposes the subscription.
 */
package com.weibo.xvideo.common.net

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.subscribers.DisposableSubscriber

class HttpResultSubscriberExt<T>(
    owner: LifecycleOwner? = null,
    private val onSuccess: (T) -> Unit = {},
    private val onFailed: (ApiException) -> Unit = { ErrorCode.showErrorToast(it.errorCode) },
    private val key: String
) : DisposableSubscriber<HttpResultExt<T>>(), LifecycleObserver {

    init {
        owner?.lifecycle?.addObserver(this)
    }

    override fun onNext(t: HttpResultExt<T>) {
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

    fun handleResult(result: HttpResultExt<T>) {
        // The cast makes the call resolve to the DisposableSubscriber extension rather than this
        // member.
        if ((this as DisposableSubscriber<*>).handleResult(result)) {
            val map = result.getData()
            // A missing map or an absent key yields null, which is still passed to onSuccess as T.
            val t = map?.get(key)
            @Suppress("UNCHECKED_CAST")
            onSuccess(t as T)
        } else {
            onFailed(handleError(ApiException(result.getCode(), result.getMsg())))
        }
    }

    override fun onError(t: Throwable) {
        onFailed(handleError(t))
    }
}
