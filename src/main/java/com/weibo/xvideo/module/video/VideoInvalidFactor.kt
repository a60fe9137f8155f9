/*
 * Decides whether a status's video URL can still be played and, if not, refreshes it from the
 * server. isValid accepts cached videos and URLs whose Expires query time has not passed. doAction
 * fetches fresh status info, then either replaces status.video and continues the chain, or
 * interrupts the chain and calls onFailed.
 */
package com.weibo.xvideo.module.video

import android.net.Uri
import android.text.TextUtils
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.ChainCallback
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.common.net.Timestamp
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.manager.statusInfo2
import com.weibo.xvideo.module.video.manager.VideoCacheManager

class VideoInvalidFactor(private var activity: BaseActivity, val status: Status, private val cid: String,
                         private var onFailed: () -> Unit = {}) : Factor {

    // Valid when the video is cached or its "Expires" query time has not passed yet
    override fun isValid(): Boolean {

        // A status without an HD URL counts as invalid.
        val videoUrl = status.video?.videoHdUrl ?: return false

        return VideoCacheManager.isCached(videoUrl) || {
            val expires = Uri.parse(videoUrl).getQueryParameter("Expires")
            // A URL without Expires never expires, and an unparsable value falls back to now,
            // which counts as valid. Example: now 1000 and Expires 999 gives false.
            TextUtils.isEmpty(expires) || run {
                val nowInSeconds = Timestamp.getCurrentTime() / 1000
                val expiresInSeconds = NumberUtil.parseLong(expires, nowInSeconds)
                nowInSeconds <= expiresInSeconds
            }
        } ()
    }

    override fun doAction(callback: ChainCallback) {
        Logger.info("VideoInvalidFactor", "[${status.title}]:更新有效期")
        statusInfo2(status.lid, status.sid, status.type, cid)
                .subscribe(HttpResultSubscriber(activity, {
                    if (it != null) {
                        try {
                            // A response without a video throws, so the catch reports it as a
                            // failure, the same as a null result.
                            status.video = it.status?.video ?: throw IllegalStateException()
                            Logger.info("VideoInvalidFactor", "[${status.title}]:更新成功")
                            callback.onContinue()
                        } catch (e: Exception) {
                            reportFailure(callback)
                        }
                    } else {
                        reportFailure(callback)
                    }
                }, {
                    reportFailure(callback)
                }))
    }

    // Interrupts the chain before calling onFailed, which in ListPlayHelper shows the
    // invalid-video toast.
    private fun reportFailure(callback: ChainCallback) {
        Logger.error("VideoInvalidFactor", "[${status.title}]:更新失败")
        callback.onInterrupt()
        onFailed()
    }
}
