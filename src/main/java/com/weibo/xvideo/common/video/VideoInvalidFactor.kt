/*
 * A chain step that makes sure a status's video URL has not expired before playback. isValid
 * passes when the video is cached or when the URL's Expires time, in epoch seconds, has not yet
 * passed. Otherwise doAction refetches the status and swaps its video into the shared Status
 * object. On success the chain continues. On a null response, an exception or an API error, the
 * chain is interrupted and onFailed then runs.
 */
package com.weibo.xvideo.common.video

import android.net.Uri
import android.text.TextUtils

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.ChainCallback
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.common.fetchStatus
import com.weibo.xvideo.common.net.ApiException
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.response.StatusResponse

class VideoInvalidFactor(private val activity: BaseActivity,
                         val status: Status,
                         private val cid: String,
                         val onFailed: () -> Unit = {}): Factor {

    override fun isValid(): Boolean {
        // A status without a video is always invalid, which sends it to doAction.
        val video = status.video ?: return false
        if (VideoCacheManager.isCached(video.url)) return true
        var valid = true
        val expiresTime = Uri.parse(video.url).getQueryParameter("Expires")
        if (!TextUtils.isEmpty(expiresTime)) {
            val currentTime = System.currentTimeMillis() / 1000
            // The current time is the fallback, and it is never later than itself, so a fallback
            // value counts as valid.
            val expires = NumberUtil.parseLong(expiresTime, currentTime)
            if (currentTime > expires) {
                valid = false
            }
        }
        return valid
    }

    override fun doAction(callback: ChainCallback) {
        Logger.i("VideoInvalidFactor", status.summary + " 更新有效期")
        fetchStatus(status.lid, status.sid, status.type, cid)
                .subscribe(HttpResultSubscriber(activity, { response: StatusResponse? ->
                    if (response != null) {
                        try {
                            val newStatus = response.status
                            // Changes the caller's Status in place, so later readers see the fresh
                            // URL.
                            status.video = newStatus?.video
                            Logger.i("VideoInvalidFactor", status.summary + " 更新成功")
                            callback.onContinue()
                        } catch (t: Exception) {
                            Logger.e("VideoInvalidFactor", status.summary + " 更新失败")
                            callback.onInterrupt()
                            onFailed()
                        }
                    } else {
                        Logger.e("VideoInvalidFactor", status.summary + " 更新失败")
                        callback.onInterrupt()
                        onFailed()
                    }
                }, { _: ApiException ->
                    Logger.e("VideoInvalidFactor", status.summary + " 更新失败")
                    callback.onInterrupt()
                    onFailed()
                }))
    }
}
