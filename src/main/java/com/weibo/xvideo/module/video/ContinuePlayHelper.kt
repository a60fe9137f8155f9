package com.weibo.xvideo.module.video

import com.weibo.xvideo.common.player.VideoPlayer

object ContinuePlayHelper {
    private var player: VideoPlayer? = null

    // Reuses the saved player unless it is missing or already released
    fun getPlayer() = if (player == null || player!!.isReleased()) VideoPlayer() else player!!

    fun setPlayer(player: VideoPlayer?) {
        this.player = player
    }
}
