package com.weibo.xvideo.data.source

import com.weibo.xvideo.common.net.ApiException

/**
 * Listener of a list data source: the boolean tells whether the result is a further page (true)
 * or a reload (false).
 */
class DataSourceCallback<T>(private val success: (List<T>?, Boolean) -> Unit,
                            private val failed: (ApiException, Boolean) -> Unit) {

    fun onSuccess(): (List<T>?, Boolean) -> Unit = success

    fun onFailed(): (ApiException, Boolean) -> Unit = failed
}
