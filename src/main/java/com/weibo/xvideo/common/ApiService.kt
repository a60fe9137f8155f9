/*
 * Creates the Api proxy once, on first use of this object, with the base URL read at that moment;
 * getApi returns that instance.
 */
package com.weibo.xvideo.common

/**
 * API 包装类
 */
object ApiService {

    private val api: Api = ApiHelper.createRetrofitBuilder()
        .baseUrl(ApiHelper.getApiBaseUrl())
        .build()
        .create(Api::class.java)

    fun getApi(): Api {
        return api
    }

}
