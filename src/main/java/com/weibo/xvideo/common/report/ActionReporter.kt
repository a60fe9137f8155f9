/*
 * Sends user action reports. Each public method fills an ActionBhv with a type and extra fields,
 * and an ActionItem with the status lid and source. It then calls report, which bundles them with
 * a fresh ActionDev, a message id and a timestamp into HttpParam and posts them through the API.
 * The request runs through the io-to-main transformer and is retried through Retry, and its
 * outcome reaches the caller's callbacks. The singleton keeps a message counter and the last start
 * time, and all callers share them.
 */
package com.weibo.xvideo.common.report

import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.common.net.ApiException
import com.weibo.xvideo.common.net.HttpParam
import com.weibo.xvideo.common.net.Result
import com.weibo.xvideo.common.net.ResultSubscriber
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.manager.ApiService
import com.weibo.xvideo.util.Retry
import java.util.Date

object ActionReporter {
    /**
     * Post-incremented on each report, so the first message id is 1 and later ids rise by one.
     */
    private var messageIdCounter = 1
    private var lastReportTime = 0L
    fun report(
        bhv: ActionBhv,
        item: ActionItem,
        success: (Result?) -> Unit = {},
        failed: (ApiException) -> Unit = {},
        retry: (Int, Throwable) -> Unit = { _, _ -> }
    ) {
        val dev = ActionDev()
        // Dev, bhv and item are each turned into a JSON string before they are placed among the
        // params.
        val param = HttpParam.create(
            "msgid" to messageIdCounter++,
            "time" to DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", Date()),
            "dev" to JsonUtil.toJson(dev),
            "bhv" to JsonUtil.toJson(bhv),
            "item" to JsonUtil.toJson(item)
        )
        // Retry receives the caller's retry callback, and ResultSubscriber sends the final result
        // to success or failed.
        ApiService.api.reportAction(param)
            .compose(RxUtil.ioToMainTransformer())
            .retryWhen(Retry(3, 2000L, retry))
            .subscribe(ResultSubscriber(onSuccess = success, onFailed = failed))
    }

    fun reportStart() {
        val now = System.currentTimeMillis()
        // report start at most once every 30 seconds
        if (now - lastReportTime >= 30000) {
            lastReportTime = now
            val bhv = ActionBhv("start")
            val item = ActionItem("", "")
            report(bhv, item)
        }
    }

    fun reportLike(status: Status, like: Boolean) {
        val bhv = ActionBhv("like")
        bhv["like"] = if (like) "+" else "-"
        val item = ActionItem()
        item.setId(status.lid.toString())
        item.setSource(status.source)
        report(bhv, item)
    }

    fun reportShare(status: Status, type: String) {
        val bhv = ActionBhv("share")
        bhv["shareplatform"] = type
        val item = ActionItem()
        item.setId(status.lid.toString())
        item.setSource(status.source)
        report(bhv, item)
    }

    fun reportComment(status: Status, comment: String) {
        val bhv = ActionBhv("comment")
        // Only the first 16 characters are sent. For example, a 20-character comment is cut to its
        // first 16.
        val text = if (comment.length > 16) comment.subSequence(0, 16).toString() else comment
        bhv["commenttext"] = text
        val item = ActionItem()
        item.setId(status.lid.toString())
        item.setSource(status.source)
        report(bhv, item)
    }

    fun reportPlay(status: Status, playTime: Int, totalTime: Int, type: String) {
        val bhv = ActionBhv("play")
        bhv["playtime"] = playTime
        bhv["totaltime"] = totalTime
        bhv["videoformat"] = type
        val item = ActionItem()
        item.setId(status.lid.toString())
        item.setSource(status.source)
        report(bhv, item)
    }

}
