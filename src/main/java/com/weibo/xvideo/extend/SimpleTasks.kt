/*
 * Single entry point that wraps a lambda and its callbacks in a Task and starts it at once through
 * execute2.
 */
package com.weibo.xvideo.extend

import androidx.lifecycle.LifecycleOwner

object SimpleTasks {

    fun <T> execute(task: () -> T, onSuccess: (T) -> Any = {}, onBefore: () -> Unit = {},
                    owner: LifecycleOwner? = null, onFailed: (Exception) -> Unit = {}) {
        Task(task, onSuccess, onBefore, owner, onFailed).execute2()
    }
}
