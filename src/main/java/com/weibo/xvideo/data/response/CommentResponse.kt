/*
 * Wraps one deserialized comment, which stays null when none was present.
 */
package com.weibo.xvideo.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.entity.Comment

class CommentResponse constructor(
        @SerializedName("comment")
        val comment: Comment? = null
)
