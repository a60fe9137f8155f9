/*
 * SimpleTask subclass that runs onBefore in onStart and the lambda in doInBackground. It then
 * passes the stored result to onSuccess in onFinish, unless the task was cancelled.
 */
package com.weibo.xvideo.extend

import androidx.lifecycle.LifecycleOwner

import com.weibo.cd.base.util.task.SimpleTask

internal class Task<T>(private val task: () -> T, private val onSuccess: (T) -> Any,
                      private val onBefore: () -> Unit, private val owner: LifecycleOwner?,
                      val onFailed: (Exception) -> Unit) : SimpleTask(owner) {

    private var result: T? = null

    override fun onStart() {
        onBefore.invoke()
    }

    override fun doInBackground() {
        try {
            result = task.invoke()
        } catch (ex: Exception) {
            // Cancelling makes onFinish skip onSuccess; onFailed is posted through handler
            // instead.
            cancel()
            handler.post { onFailed(ex) }
        }
    }

    override fun onFinish() {
        if (!isCancelled) {
            // The unchecked cast lets a nullable T pass a null result through.
            onSuccess(result as T)
        }
    }

}
