/*
 * Fetches favorite videos one page at a time, using the base class cursor for paging, and moves
 * each response from the IO thread to the main thread before the base subscriber handles it.
 */
package com.weibo.xvideo.user.datasource

import androidx.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.response.StatusListResponse
import com.weibo.xvideo.data.source.BaseListDataSource
import com.weibo.xvideo.data.source.DataSourceCallback
import com.weibo.xvideo.module.manager.ApiService

class FavoriteVideoSource(owner: LifecycleOwner,
                        callback: DataSourceCallback<Status>) : BaseListDataSource<Status, StatusListResponse>(owner, callback) {

    /**
     * Refresh and load-more make the same call; only the flag passed to createSubscriber differs.
     */
    override fun request(isLoadMore: Boolean) {
        ApiService.api.getFavoriteList(cursor())
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(createSubscriber(isLoadMore))
    }
}
