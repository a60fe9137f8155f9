/*
 * Gives current time as monotonic elapsed time plus an offset. The offset is seeded from the
 * device clock and reset by setServerTime, which ignores non-positive times.
 */
package com.weibo.xvideo.common.net

import android.os.SystemClock

object Timestamp {
    private var offset = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    fun setServerTime(time: Long) {
        if (time > 0) {
            offset = time - SystemClock.elapsedRealtime()
        }
    }

    fun getCurrentTime(): Long {
        return SystemClock.elapsedRealtime() + offset
    }
}
