/*
 * Holds the content passed to the share actions. The no-arg constructor leaves every string empty
 * and the thumbnail null.
 */
package com.weibo.xvideo.module.share

import android.graphics.Bitmap

data class ShareModel(
        val title: String,
        val description: String,
        val shareUrl: String,
        val thumbnailUrl: String = "",
        val thumbnail: Bitmap? = null) {
    constructor(): this("", "", "", "")
}
