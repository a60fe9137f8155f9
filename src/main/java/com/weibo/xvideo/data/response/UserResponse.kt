/*
 * Pairs a user with a nested status page; each stays null if it is missing from the deserialized
 * data.
 */
package com.weibo.xvideo.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.entity.User

class UserResponse {
    @SerializedName("user")
    var user: User? = null
        private set

    @SerializedName("videos")
    var videos: StatusListResponse? = null
        private set
}
