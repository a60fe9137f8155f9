package com.weibo.xvideo.module.manager

import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.response.StatusListResponse
import com.weibo.xvideo.data.source.BaseListDataSource

object VideoSourceManager {

    private val dataSources = mutableMapOf<String, BaseListDataSource<Status, StatusListResponse>>()

    fun registerDataSource(key: String, dataSource: BaseListDataSource<Status, StatusListResponse>) {
        dataSources[key] = dataSource
    }

    // Drops the source only while it is the one registered, so a newer page under the same key
    // keeps its own.
    fun unregisterDataSource(key: String, dataSource: BaseListDataSource<Status, StatusListResponse>) {
        if (dataSources[key] === dataSource) dataSources.remove(key)
    }

    fun getDataSource(key: String): BaseListDataSource<Status, StatusListResponse>? {
        return dataSources[key]
    }
}
