package com.weibo.xvideo.extend

import android.os.Handler
import android.os.Looper
import com.weibo.cd.base.util.task.TaskExecutor

/**
 * Runs the task on the shared background executor.
 */
fun doAsync(task: () -> Unit) {
    TaskExecutor.getInstance().execute(task)
}

/**
 * Runs the task on the main thread, e.g. to show what a doAsync task computed.
 */
fun uiThread(task: () -> Unit) {
    Handler(Looper.getMainLooper()).post(task)
}
