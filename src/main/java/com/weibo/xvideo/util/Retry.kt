/*
 * A retryWhen handler for RxJava: each upstream error raises a shared count. Up to maxRetryCount
 * errors, it calls onRetry and emits a timer after delayMs, which resubscribes. A later error is
 * passed on and ends the stream. apply does not reset retryCount, so one instance shares its
 * budget across uses.
 */
package com.weibo.xvideo.util

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

class Retry(private val maxRetryCount: Int = 3,
            val delayMs: Long = 500L,
            val onRetry: (retryCount: Int, throwable: Throwable) -> Unit = { _, _ -> }
)
    : Function<Flowable<Throwable>, Publisher<*>> {

    var retryCount = 0

    override fun apply(throwableFlowable: Flowable<Throwable>): Publisher<*> {
        return throwableFlowable.flatMap { throwable ->
            ++retryCount
            // With the defaults, errors one to three are retried after 500 ms each, and the fourth
            // error is propagated.
            if (retryCount <= maxRetryCount) {
                onRetry(retryCount, throwable)
                Flowable.timer(delayMs, TimeUnit.MILLISECONDS)
            } else {
                Flowable.error(throwable)
            }
        }
    }

}
