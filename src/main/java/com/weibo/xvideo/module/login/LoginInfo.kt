/*
 * Holds the login response, which Gson fills from the keys named in SerializedName; LoginManager
 * also writes this object to preferences as JSON.
 */
package com.weibo.xvideo.module.login

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.entity.User

class LoginInfo {

    @SerializedName("user")
    val user: User? = null

    @SerializedName("session_id")
    val sessionId: String? = null

    @SerializedName("newbie")
    val isNewbie: Boolean? = false

    @SerializedName("newbie_coin")
    val newbieCoin: Int? = 0

    @SerializedName("rate_money")
    val rateMoney: Int? = 0

    @SerializedName("rate_coin")
    val rateCoin: Int? = 0
}
