package com.weibo.xvideo.data.source

import com.weibo.xvideo.data.response.ListResponse

/**
 * A page of a list data source: its items and, from ListResponse, the cursor of the next page.
 */
abstract class DataSourceResponse<T> : ListResponse() {

    abstract fun getStatusIterable(): Iterable<T>?
}
