/*
 * Loads one user's profile together with that user's videos for paging. A refresh asks for the
 * user info, whose response carries both the user and the first page of videos: it stores the user
 * and the cursor, replaces the held list and notifies every callback. Load-more fetches the next
 * video page by the saved cursor through the base subscriber.
 */
package com.weibo.xvideo.user.datasource

import androidx.lifecycle.LifecycleOwner
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.entity.User
import com.weibo.xvideo.data.response.StatusListResponse
import com.weibo.xvideo.data.response.UserResponse
import com.weibo.xvideo.data.source.BaseListDataSource
import com.weibo.xvideo.data.source.DataSourceCallback
import com.weibo.xvideo.module.manager.ApiService

class UserVideoSource(owner: LifecycleOwner,
                      callback: DataSourceCallback<Status>,
                      private var userId: Long) : BaseListDataSource<Status, StatusListResponse>(owner, callback) {

    /**
     * Set only by a refresh, from the user-info response, and null until a response arrives.
     */
    var user: User? = null

    override fun request(isLoadMore: Boolean) {
        if (isLoadMore) {
            ApiService.api.getUserVideos(userId, cursor())
                    .compose(RxUtil.ioToMainTransformer())
                    .subscribe(createSubscriber(true))
        } else {
            ApiService.api.getUserInfo(userId)
                    .compose(RxUtil.ioToMainTransformer())
                    .subscribe(HttpResultSubscriber(lifecycleOwner(), onSuccess = {
                        user = it?.user
                        it?.videos?.nextCursor?.let { cursor ->
                            setCursor(cursor)
                        }
                        val statuses = it?.videos?.statuses
                        statuses?.let { data ->
                            list.clear()
                            // Only a non-null video list replaces the held data; a null list
                            // leaves the data as it was, yet the callbacks still receive null.
                            list.addAll(data)
                        }
                        callbacks().forEach { callback ->
                            callback.onSuccess(statuses, false)
                        }
                    }, onFailed = { exception ->
                        ErrorCode.showErrorToast(exception.errorCode)
                        if (callbacks().isNotEmpty()) {
                            // A failure reaches only the first registered callback, while a
                            // success reaches all of them.
                            callbacks().first().onFailed(exception, false)
                        }
                    }))
        }
    }

    companion object
}
