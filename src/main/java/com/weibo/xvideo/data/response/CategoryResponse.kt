/*
 * Gson response holding the categories read from the "cids" array, which stays empty when that key
 * is absent.
 */
package com.weibo.xvideo.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.entity.Category

class CategoryResponse {

    @SerializedName("cids")
    val categories = arrayListOf<Category>()
}
