package com.weibo.xvideo.data.source

import com.weibo.xvideo.common.net.ApiException

/**
 * Receives a list data source's results: the page's items (or the error) and whether it was a
 * load-more page.
 */
class DataSourceCallback<T>(
    val onSuccess: (List<T>?, Boolean) -> Unit,
    val onFailed: (ApiException, Boolean) -> Unit
)
