package com.sina.ssvideo

import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.DateUtil
import com.weibo.xvideo.common.NotifyHelper
import com.weibo.xvideo.common.tracker.ActionTracker
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.push.PushHelper

/**
 * The process start named in the manifest: fills Build.config from the package (manifest version,
 * debuggable flag), starts the router and the page tracking, creates the notification channels, loads the
 * saved login and registers push.
 */
class VideoApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        val info = packageManager.getPackageInfo(packageName, 0)
        Build.config = Build.Config(AppUtil.isDebuggable(), packageName, info.versionCode, info.versionName ?: "",
                info.versionCode.toString(), DateUtil.formatDate("yyyy-MM-dd HH:mm", info.lastUpdateTime))
        ARouter.init(this)
        ActionTracker.init(this)
        NotifyHelper.createChannels(this)
        LoginManager.reload()
        PushHelper.registerPush(this)
    }
}
