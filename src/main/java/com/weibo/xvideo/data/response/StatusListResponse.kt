/*
 * Status page mapped from the "statuses" key. It is exposed through getStatusIterable, which
 * returns null when that list was never set.
 */
package com.weibo.xvideo.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.source.DataSourceResponse

class StatusListResponse : DataSourceResponse<Status>() {

    @SerializedName("statuses")
    var statuses: ArrayList<Status>? = null
        private set

    override fun getStatusIterable(): Iterable<Status>? {
        return statuses
    }

}
