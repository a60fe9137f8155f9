/*
 * Holds one status, its similar statuses and a nested comment page, all set only through
 * deserialization.
 */
package com.weibo.xvideo.data.response

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.entity.Comment
import com.weibo.xvideo.data.entity.Status

class StatusResponse {
    @SerializedName("status")
    var status: Status? = null
        private set

    @SerializedName("similars")
    var similars: ArrayList<Status>? = null
        private set

    @SerializedName("comments")
    var comments: CommentInner? = null
        private set

    /**
     * Applies the ListResponse.hasMore rule to the nested cursor, so a null comments object, an
     * empty cursor or "0" each give false.
     */
    fun hasComments(): Boolean = !TextUtils.isEmpty(comments?.nextCursor) && "0" != comments?.nextCursor

    class CommentInner {
        @SerializedName("list")
        var list: ArrayList<Comment>? = null
            private set

        @SerializedName("next_cursor")
        var nextCursor: String? = null
            private set
    }
}
