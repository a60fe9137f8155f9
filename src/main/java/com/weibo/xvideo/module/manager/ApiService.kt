/*
 * Builds the single Retrofit Api instance used by the helpers.
 */
package com.weibo.xvideo.module.manager

import com.weibo.xvideo.common.net.ApiHelper

object ApiService {
    val api = ApiHelper.createRetrofitBuilder().baseUrl(Host.apiUrl).build().create(Api::class.java)
}
