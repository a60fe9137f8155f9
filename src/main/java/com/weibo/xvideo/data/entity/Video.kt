/*
 * Gson-mapped, Serializable description of a video and its cover image. Orientation comes from the
 * video size, with each axis falling back to the image size. Equality, hashing and the text form
 * all use the same seven fields.
 */
package com.weibo.xvideo.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Video constructor(
        @SerializedName("video_hd")
        val videoHdUrl: String = "",
        @SerializedName("video_width")
        private val width: Int = 0,
        @SerializedName("video_height")
        private val height: Int = 0,
        @SerializedName("video_duration")
        var duration: Int = 0,
        @SerializedName("image_url")
        val imageUrl: String = "",
        @SerializedName("image_height")
        private val imageHeight: Int = 0,
        @SerializedName("image_width")
        private val imageWidth: Int = 0
) : Serializable {

    companion object

    /**
     * True only when both resolved sides are positive and height exceeds width. For example,
     * 720x1280 is portrait, while a square or any zero side is not.
     */
    fun isPortrait(): Boolean {
        return resolveHeight() > 0 && resolveWidth() > 0 && resolveHeight() > resolveWidth()
    }

    /**
     * Each axis falls back on its own: a 0 video width with image width 1080 resolves to 1080,
     * while height can still come from the video.
     */
    private fun resolveWidth(): Int {
        return if (width > 0) width else imageWidth
    }

    private fun resolveHeight(): Int {
        return if (height > 0) height else imageHeight
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is Video) {
            return videoHdUrl == other.videoHdUrl
                    && width == other.width
                    && height == other.height
                    && duration == other.duration
                    && imageUrl == other.imageUrl
                    && imageHeight == other.imageHeight
                    && imageWidth == other.imageWidth
        }

        return false
    }

    /**
     * Mixes the same fields that equals compares, in order, so equal objects hash equally.
     */
    override fun hashCode(): Int {
        var result = videoHdUrl.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + duration
        result = 31 * result + imageUrl.hashCode()
        result = 31 * result + imageHeight
        result = 31 * result + imageWidth
        return result
    }

    override fun toString(): String {
        return "Video(url=$videoHdUrl, width=$width, height=$height, duration=$duration, imageUrl=$imageUrl, imageHeight=$imageHeight, imageWidth=$imageWidth)"
    }
}
