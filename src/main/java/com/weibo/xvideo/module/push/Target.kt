package com.weibo.xvideo.module.push

/**
 * 推送渠道; the Sina MPS channel reports NONE.
 */
enum class Target {
    NONE
}
