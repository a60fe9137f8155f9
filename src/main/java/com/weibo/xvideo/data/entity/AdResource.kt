/*
 * Gson-mapped description of one ad media item. Only url can be read from outside the class.
 * Equality and hashing both cover all seven fields, so two instances match only when every parsed
 * value matches.
 */
package com.weibo.xvideo.data.entity

import com.google.gson.annotations.SerializedName

class AdResource {

    @SerializedName("url")
    var url: String = ""
        private set

    @SerializedName("thumbnail")
    private var thumbnail: String = ""

    @SerializedName("width")
    private var width: Int = 0

    @SerializedName("height")
    private var height: Int = 0

    @SerializedName("format")
    private var format: String = ""

    @SerializedName("size")
    private var size: Int = 0

    @SerializedName("duration")
    private var duration: Int = 0

    /**
     * Returns true at once for the same reference and false for any non-AdResource. Otherwise it
     * compares all seven fields, including the private ones.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdResource) return false
        return url == other.url &&
                thumbnail == other.thumbnail &&
                width == other.width &&
                height == other.height &&
                format == other.format &&
                size == other.size &&
                duration == other.duration
    }

    override fun hashCode(): Int {
        // Folds the same seven fields, in the same order, with multiplier 31. Objects that equals
        // treats as equal therefore always share a hash.
        var result = url.hashCode()
        result = 31 * result + thumbnail.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + format.hashCode()
        result = 31 * result + size
        result = 31 * result + duration
        return result
    }

    override fun toString(): String {
        return "AdResource(url=$url, thumbnail=$thumbnail, width=$width, height=$height, format=$format, size=$size, duration=$duration)"
    }
}
