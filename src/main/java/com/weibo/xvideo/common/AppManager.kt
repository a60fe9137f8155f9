package com.weibo.xvideo.common

import com.weibo.xvideo.common.tracker.ActionTracker

/**
 * Both tracking calls pass no arguments, so enter and exit are not told apart here.
 */
object AppManager {
    fun trackAppExit() =
        ActionTracker.uploadAppLogs()

    fun trackAppEnter() =
        ActionTracker.uploadAppLogs()
}
