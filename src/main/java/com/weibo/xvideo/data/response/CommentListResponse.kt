/*
 * Comment page that inherits the cursor and hasMore paging rule from ListResponse.
 */
package com.weibo.xvideo.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.entity.Comment

data class CommentListResponse constructor(
        @SerializedName("comments")
        val comments: ArrayList<Comment>
) : ListResponse()
