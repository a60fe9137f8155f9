/*
 * Keeps one app-wide play mode, starting at modeFirst; changeMode sets any Int without checking
 * it.
 */
package com.weibo.xvideo.common.video

object VideoPlayModeManager {
    val modeFirst = 10000
    val modeSecond = 10001
    val modeThird = 10002

    var currentMode = modeFirst
        private set

    fun changeMode(mode: Int) {
        currentMode = mode
    }
}
