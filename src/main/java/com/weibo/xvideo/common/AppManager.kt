package com.weibo.xvideo.common

import com.weibo.xvideo.common.tracker.ActionTracker

/**
 * Both send the collected app logs, so enter and exit are not told apart here.
 */
object AppManager {
    fun trackAppExit() =
        ActionTracker.uploadAppLogs()

    fun trackAppEnter() =
        ActionTracker.uploadAppLogs()
}
