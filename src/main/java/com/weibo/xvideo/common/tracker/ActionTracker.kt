/*
 * Sends page, lifecycle and event tracking to two analytics SDKs, WBAgent and MobclickAgent,
 * through one process-wide object. init registers an ActivityTracker, which calls startPage,
 * endPage, onResume and onPause from activity callbacks, and then configures both SDKs. Every SDK
 * call is wrapped so that any Throwable is logged through Logger and swallowed, and analytics
 * failures never reach callers.
 */
package com.weibo.xvideo.common.tracker

import android.app.Application
import android.content.Context
import android.text.TextUtils

import androidx.collection.ArrayMap

import com.sina.weibo.sdk.statistic.WBAgent
import com.umeng.analytics.MobclickAgent
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.util.ChannelUtil

object ActionTracker {

    /**
     * Set by startPage and reset to empty by endPage. endPage clears it even when its id differs
     * from the one that was started.
     */
    private var currentPageId: String = ""

    /**
     * Call this once, because each call registers another ActivityTracker and every page and
     * lifecycle report would then be sent twice.
     */
    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(ActivityTracker())
        configureMobclick(application)
        configureWbAgent(application)
    }

    private fun configureMobclick(context: Context) {
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_DUM_NORMAL)
        // Automatic activity duration tracking is turned off in both SDKs because pages are
        // reported by hand through onPageStart and onPageEnd.
        MobclickAgent.openActivityDurationTrack(false)
    }

    private fun configureWbAgent(context: Context) {
        try {
            WBAgent.setAppKey("980691780")
            WBAgent.setChannel(ChannelUtil.getChannelCode())
            WBAgent.uploadAppLogs(context)

            WBAgent.setUploadInterval(1000 * 30)
            WBAgent.openActivityDurationTrack(false)
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    /**
     * Uses the application instance, so callers need no context of their own.
     */
    fun uploadAppLogs() {
        try {
            WBAgent.uploadAppLogs(BaseApplication.instance)
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    /**
     * 在页面辅助WBAgent统计上报的方法
     * 需要在所有Activity中都添加
     * @param context
     */
    fun onResume(context: Context) {
        try {
            WBAgent.onResume(context)
            MobclickAgent.onResume(context)
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    /**
     * 在页面辅助WBAgent统计上报的方法
     * 需要在所有Activity中都添加
     * @param context
     */
    fun onPause(context: Context) {
        try {
            WBAgent.onPause(context)
            MobclickAgent.onPause(context)
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    /**
     * An empty id is ignored entirely, and neither currentPageId nor the SDKs are touched.
     */
    fun startPage(pageId: String) {
        if (!TextUtils.isEmpty(pageId)) {
            currentPageId = pageId
            startPageTracking(pageId)
        }
    }

    private fun startPageTracking(pageId: String) {
        try {
            WBAgent.onPageStart(pageId)
            MobclickAgent.onPageStart(pageId)
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    /**
     * As with startPage, an empty id makes this a no-op.
     */
    fun endPage(pageId: String) {
        if (!TextUtils.isEmpty(pageId)) {
            currentPageId = ""
            endPageTracking(pageId)
        }
    }

    private fun endPageTracking(pageId: String) {
        try {
            WBAgent.onPageEnd(pageId)
            MobclickAgent.onPageEnd(pageId)
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }

    /**
     * An empty pageId drops the event, and a toast is shown only in debug builds. WBAgent receives
     * attrs as given, while MobclickAgent gets a copy that has a PageId entry put in first.
     * Because attrs are copied in after it, an attrs key named PageId replaces that entry.
     */
    fun trackEvent(pageId: String, eventId: String, attrs: Map<String, String>? = null) {
        if (TextUtils.isEmpty(pageId)) {
            if (Build.config.debug) {
                ToastUtil.showText("PageId is null, EventId:$eventId")
            }
            return
        }
        try {
            WBAgent.onEvent(pageId, eventId, attrs)
            val map = ArrayMap<String, String>()
            map["PageId"] = pageId
            attrs?.run {
                map.putAll(this)
            }
            MobclickAgent.onEvent(BaseApplication.instance, eventId, map)
        } catch (e: Throwable) {
            Logger.warn(e)
        }
    }
}
