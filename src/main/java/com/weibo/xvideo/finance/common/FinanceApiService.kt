/*
 * Creates one shared FinanceApi on first access to this object, using the common Retrofit builder
 * and Host.apiUrl as base.
 */
package com.weibo.xvideo.finance.common

import com.weibo.xvideo.common.net.ApiHelper
import com.weibo.xvideo.module.manager.Host

object FinanceApiService {

    val api: FinanceApi = ApiHelper
            .createRetrofitBuilder()
            .baseUrl(Host.apiUrl)
            .build()
            .create(FinanceApi::class.java)
}
