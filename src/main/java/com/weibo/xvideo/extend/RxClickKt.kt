/*
 * Click helpers built on RxClick that ignore repeat clicks within a window via throttleFirst. The
 * returned subscriptions are not kept, so they last until the view's click listener is replaced.
 */
package com.weibo.xvideo.extend

import android.annotation.SuppressLint
import android.view.View

import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
fun View.throttleClick(time: Long = 500, onClick: View.() -> Unit) {
    RxClick(this).throttleFirst(time, TimeUnit.MILLISECONDS)
        .subscribe(Consumer { onClick.invoke(this) })
}

@SuppressLint("CheckResult")
fun View.clickWithAnim(onClick: View.() -> Unit) {
    RxClick(this).throttleFirst(800, TimeUnit.MILLISECONDS)
        .subscribe(Consumer {
            // Scales the view to 1.2 and back, 100 ms each way, with onClick passed to onStop of
            // the chained animation.
            ViewAnimator.animate(this).scale(1f, 1.2f).duration(100).thenAnimate(this).scale(1.2f, 1f).duration(100)
                .onStop {
                    onClick.invoke(this)
                }.start()
        })
}
