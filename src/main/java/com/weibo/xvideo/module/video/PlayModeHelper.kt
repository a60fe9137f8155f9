/*
 * Holds the app-wide play mode as one of three integer constants, normal by default.
 */
package com.weibo.xvideo.module.video

object PlayModeHelper {
    val modeNormal = 10000
    val modeLoop = 10001
    val modeSingle = 10002

    var currentMode = modeNormal
        private set

    fun setCurrentMode(mode: Int) {
        currentMode = mode
    }
}
