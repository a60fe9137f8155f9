/*
 * Rewards a logged-in user for watching a video. Once VideoProgressReceiver reports more than 30
 * seconds watched, the receiver calls viewStatus and shows a toast with the returned amount. The
 * current Status is read from the group's "data_source" value, either on the data-source event or
 * lazily on the first timer tick. A duration under one second is filled in from the player.
 * Companion state is shared by every instance: a rewarded lid is not sent again, and an
 * INVALID_DATA error stops all reports until reset() runs.
 */
package com.weibo.xvideo.module.video.receiver

import android.content.Context
import android.os.Bundle
import android.text.style.ImageSpan
import com.kk.taurus.playerbase.player.OnTimerUpdateListener
import com.kk.taurus.playerbase.receiver.BaseReceiver
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.Spanny
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriberExt
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.config.ConfigManager
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.ApiService
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.util.getFormattedString

/**
 * 观看视频金币奖励接收器 - 观看超过30秒后上报观看以获取金币奖励
 */
class VideoCoinReceiver(context: Context) : BaseReceiver(context), OnTimerUpdateListener {
    companion object {
        /**
         * 已上报列表
         */
        private val viewedLids = mutableListOf<String>()

        var coinInvalid = false

        var coinPending = false

        fun isViewed(lid: String): Boolean {
            return viewedLids.contains(lid)
        }

        fun addViewed(lid: String) {
            viewedLids.add(lid)
        }

        fun reset() {
            viewedLids.clear()
            coinInvalid = false
            coinPending = false
        }
    }

    private var currentStatus: Status? = null

    // 是否正在上传  view
    private var viewReporting = false

    /**
     * This is 30000 ms, and watched time must exceed it, not just reach it.
     */
    private val minViewTime = 30 * 1000

    override fun onErrorEvent(eventCode: Int, bundle: Bundle?) {

    }

    override fun onPlayerEvent(eventCode: Int, bundle: Bundle?) {
        // 数据源设置事件
        if (eventCode == -99001) {
            // The group's data_source value must be a VideoDataSource, or the cast throws.
            val dataSource = groupValue.get<Any>("data_source") as VideoDataSource
            currentStatus = dataSource.status
            // The missing duration is filled from the player, which reports milliseconds, so 95400
            // ms becomes 95.
            if (currentStatus!!.video!!.duration < 1) {
                currentStatus!!.video!!.duration = (playerStateGetter?.duration ?: 0) / 1000
            }
        }
    }

    override fun onReceiverEvent(eventCode: Int, bundle: Bundle?) {

    }

    override fun onTimerUpdate(curr: Int, duration: Int, bufferPercentage: Int) {
        // Handles a timer tick that arrives before the data-source event has set currentStatus.
        if (currentStatus == null) {
            val dataSource = groupValue.get<Any>("data_source") as VideoDataSource
            currentStatus = dataSource.status
        }
        if (currentStatus!!.video!!.duration < 1) {
            currentStatus!!.video!!.duration = (playerStateGetter?.duration ?: 0) / 1000
        }

        currentStatus?.let { status ->
            if (canReportView(status)) {
                val progress = VideoProgressReceiver.getWatchedTime(status.lid)
                if (progress > minViewTime) {
                    reportView(status, {
                        // Only a positive amount marks the lid as viewed. A null or zero result
                        // leaves it eligible, so a later tick may request again.
                        if (it != null && it > 0) {
                            showViewToast(it)
                            addViewed(status.lid.toString())
                        }
                        viewReporting = false
                    }, {
                        viewReporting = false
                    })
                }
            }
        }
    }

    private fun reportView(status: Status, onCoin: (Int?) -> Unit, onFinal: () -> Unit) {
        // Rechecks the same conditions. When they fail, onFinal still runs, so the caller's
        // callback clears viewReporting.
        if ((!canReportView(status))) {
            onFinal()
            return
        }
        // Set before the request so that canReportView blocks new reports until one of the
        // callbacks clears it.
        viewReporting = true
        ApiService.api.viewStatus(status.lid, 1)
            .compose(RxUtil.ioToMainTransformer())
            .subscribe(HttpResultSubscriberExt<Int>(null, {
                onCoin.invoke(it)
            }, {
                if (it.errorCode == ErrorCode.INVALID_DATA) {
                    // INVALID_DATA turns off reporting for every instance until reset() runs.
                    coinInvalid = true
                }
                onFinal.invoke()
            }, "coin"))
    }

    private fun canReportView(status: Status): Boolean {
        return ConfigManager.isBonusEnabled()
                && NetworkUtil.isNetworkAvailable(BaseApplication.instance)
                && !viewReporting && LoginManager.isLoggedIn()
                && !isViewed(status.lid.toString()) && !coinInvalid
    }

    /**
     * The toast shows the gold icon as an image span, then a space, then the formatted view_video
     * string with the coin amount.
     */
    private fun showViewToast(value: Int) {
        ToastUtil.showText(Spanny()
            .appendWithSpans("", ImageSpan(BaseApplication.instance, R.drawable.toast_icon_gold_s))
            .append(" ")
            .append(getFormattedString(R.string.view_video, value)))
    }
}
