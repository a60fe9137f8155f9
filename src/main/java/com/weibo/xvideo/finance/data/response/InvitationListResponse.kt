/*
 * Extends ListResponse with one page of Invitation items from the list key; it stays null when the
 * key is absent.
 */
package com.weibo.xvideo.finance.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.response.ListResponse
import com.weibo.xvideo.finance.data.entity.Invitation

class InvitationListResponse : ListResponse() {
    @get:JvmName("getList")
    @SerializedName("list")
    var list: ArrayList<Invitation>? = null
        private set
}
