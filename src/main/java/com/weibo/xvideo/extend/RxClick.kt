/*
 * Wraps a view's clicks as an RxJava Observable. Each subscription installs a Listener as the
 * view's click listener, which emits one enum marker per click until disposed and then clears the
 * listener. Subscribing off the main thread yields an immediate error instead.
 */
package com.weibo.xvideo.extend

import android.os.Looper
import android.view.View

import androidx.annotation.RestrictTo

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable
import io.reactivex.disposables.Disposables

class RxClick(private val view: View) : Observable<Any>() {

    override fun subscribeActual(observer: Observer<in Any>) {
        if (!checkMainThread(observer)) {
            return
        }
        val listener = Listener(view, observer)
        observer.onSubscribe(listener)
        // A view holds one click listener, so a newer subscription replaces an earlier one's
        // listener.
        view.setOnClickListener(listener)
    }

    private fun checkMainThread(observer: Observer<*>): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // An empty disposable is passed first because an Observer must receive onSubscribe
            // before onError.
            observer.onSubscribe(Disposables.empty())
            observer.onError(IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name))
            return false
        }
        return true
    }

    class Listener(private val view: View, private val observer: Observer<in Any>) :
        MainThreadDisposable(), View.OnClickListener {

        override fun onClick(v: View) {
            // Clicks arriving after disposal are dropped.
            if (!isDisposed) {
                observer.onNext(Notification.INSTANCE)
            }
        }

        /**
         * Clearing the listener detaches this observer from the view.
         */
        override fun onDispose() {
            view.setOnClickListener(null)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    enum class Notification {
        INSTANCE
    }
}
