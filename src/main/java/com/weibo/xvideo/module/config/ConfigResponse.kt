/*
 * Gson fills the category list and bonus flag; private setters stop other Kotlin code from
 * changing them.
 */
package com.weibo.xvideo.module.config

import com.google.gson.annotations.SerializedName

class ConfigResponse {
    @SerializedName("cids")
    var cids: ArrayList<Category> = arrayListOf()
        private set
    @SerializedName("bonus_enable")
    var bonusEnable: Boolean = false
        private set
}
