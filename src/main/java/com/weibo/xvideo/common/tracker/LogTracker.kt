/*
 * Lazily created singleton, reached through sInstance, that deletes old files from the directory
 * returned by Storage.getDir(2).
 */
package com.weibo.xvideo.common.tracker

import com.weibo.xvideo.util.Storage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.abs

class LogTracker private constructor() {

    private val logQueue = LinkedBlockingDeque<String>()

    companion object {

        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

        val sInstance by lazy { LogTracker() }

    }

    // Deletes log files last modified more than seven days ago
    fun clearExpiredLogs() {
        val dir = File(Storage.getDir(2))
        if (dir.exists() && dir.isDirectory) {
            dir.listFiles()?.forEach {
                val diff = System.currentTimeMillis() - it.lastModified()
                // abs means files stamped in the future are also deleted; the limit works out to
                // 604800000 ms. A subdirectory that is not empty stays, since File.delete fails on
                // it.
                if (abs(diff) > 7 * 24 * 60 * 60 * 1000L) {
                    it.delete()
                }
            }
        }
    }

}
