package com.weibo.xvideo.extend

import com.weibo.cd.base.util.task.TaskExecutor

/**
 * Runs the task on the shared background executor.
 */
fun doAsync(task: () -> Unit) {
    TaskExecutor.getInstance().execute(task)
}
