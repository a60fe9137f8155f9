/*
 * Base class for paged responses. hasMore is true only when the deserialized cursor is non-empty
 * and not "0".
 */
package com.weibo.xvideo.data.response

import android.text.TextUtils
import com.google.gson.annotations.SerializedName

open class ListResponse {

    @SerializedName("next_cursor")
    var nextCursor: String? = null
        private set

    fun hasMore(): Boolean = !TextUtils.isEmpty(nextCursor) && "0" != nextCursor

    companion object
}
