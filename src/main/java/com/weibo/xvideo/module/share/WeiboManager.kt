/*
 * Checks whether the Weibo client is present and opens a post either in that client through a deep
 * link or, failing that, through the in-app web page route.
 */
package com.weibo.xvideo.module.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alibaba.android.arouter.launcher.ARouter
import com.sina.weibo.sdk.WeiboAppManager
import com.weibo.cd.base.BaseApplication

object WeiboManager {

    val isWeiboInstalled: Boolean get() {
        val weiboAppManager = WeiboAppManager.getInstance(BaseApplication.instance)
        val weiboAppInfo = weiboAppManager.wbAppInfo
        // Counts as installed only when the app info is non-null and its isLegal flag is set.
        return weiboAppInfo != null && weiboAppInfo.isLegal
    }

    fun openBlogDetail(context: Context, blogId: Long, title: String) {
        if (isWeiboInstalled) {
            val weiboUri = Uri.parse("sinaweibo://detail?mblogid=$blogId")
            val weiboIntent = Intent(Intent.ACTION_VIEW, weiboUri)
            // NEW_TASK lets this start from a non-Activity context such as the application.
            weiboIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(weiboIntent)
        } else {
            ARouter.getInstance().build("/app/web")
                    .withString("title", title)
                    .withString("url", "https://m.weibo.cn/status/$blogId")
                    .navigation(context)
        }
    }
}
