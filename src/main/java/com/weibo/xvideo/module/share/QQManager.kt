/*
 * Wraps one Tencent SDK instance, created on first access to this object, and sends every QQ and
 * Qzone share through it. Each share method packs its arguments into a Bundle, where req_type and
 * the keys pick the share kind, then passes it to the SDK with the caller's IUiListener, which
 * receives the result. BaseUiListener is a ready listener that shows a toast for success, failure
 * or cancel. hasQqInstalled and openQqScanner do not use the SDK.
 */
package com.weibo.xvideo.module.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R

object QQManager {
    /**
     * Built once, the first time QQManager is used, and shared by all later calls, so
     * BaseApplication.instance must already be set by then.
     */
    private val tencent: Tencent = Tencent.createInstance("YOUR_QQ_APP_ID", BaseApplication.instance)

    /**
     * 是否安装QQ客户端
     * @return true 安装； false 未安装
     */
    fun hasQqInstalled(): Boolean {
        val installedPackages = BaseApplication.instance.packageManager.getInstalledPackages(0)
        // True when either the regular QQ package or the TIM package is present; the Elvis
        // fallback gives false if the list comes back null.
        return installedPackages?.map{it.packageName}?.filter{
            it == "com.tencent.mobileqq" || //正常版QQ包名
                    it == "com.tencent.tim" //TIM包名
        }?.isNotEmpty() ?: false
    }

    fun shareImageToQQ(activity: Activity, image: String, listener: IUiListener) {
        val params = Bundle().apply {
            // 纯图片分享
            putInt("req_type", 5)
            //分享的本地图片
            putString("imageLocalUrl", image)
        }
        //分享图片消息给好友。
        tencent.shareToQQ(activity, params, listener)
    }

    fun shareToQQ(activity: Activity, title: String, summary: String, targetUrl: String, imageUrl:String, listener: IUiListener) {
        val params = Bundle().apply {
            putInt("req_type", 1)
            putString("title", title)
            putString("summary", summary)
            //这条分享消息被好友点击后的跳转URL。
            putString("targetUrl", targetUrl)
            // Unlike the Qzone methods, the QQ share takes the image as a single string, not a
            // list.
            putString("imageUrl", imageUrl)
        }
        //分享图文消息给好友。
        tencent.shareToQQ(activity, params, listener)
    }

    /**
     * Uses the same req_type as shareToQQ but goes through shareToQzone, and wraps the one image
     * in an ArrayList because this path reads imageUrl as a list.
     */
    fun shareToQzone(activity: Activity, title: String, summary: String, targetUrl: String, image:String, listener: IUiListener) {
        val params = Bundle().apply {
            putInt("req_type", 1)
            //分享图文消息的标题
            putString("title", title)
            //分享图文消息的摘要
            putString("summary", summary)
            //分享图文消息的跳转URL
            putString("targetUrl", targetUrl)
            //分享图文消息的图片URL
            putStringArrayList("imageUrl", arrayListOf(image))
        }
        tencent.shareToQzone(activity, params, listener)
    }
    /**
     * 发表到QQ空间
     */
    fun publishToQzone(activity: Activity, summary: String, image: String, listener: IUiListener) {
        val params = Bundle().apply {
            putInt("req_type", 3)
            //分享图文消息的文本部分
            putString("summary", summary)
            //分享图文消息的图片URL
            putStringArrayList("imageUrl", arrayListOf(image))
        }
        //发表到空间
        tencent.publishToQzone(activity, params, listener)
    }

    fun openQqScanner(activity: Activity, key: String): Boolean {
        val intent = Intent()
        // key is appended as-is after k%3D, so it becomes the k value of the nested,
        // percent-encoded URL carried in the url parameter.
        intent.data = Uri.parse(  "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D$key")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Returns false instead of throwing when startActivity fails, for example with
        // ActivityNotFoundException when no installed app handles the mqqopensdkapi scheme.
        return try {
            activity.startActivity(intent)
            true
        } catch (e: Exception) { // 启动失败
            false
        }
    }
    /**
     * Open so callers can subclass it and override single callbacks; each default shows one toast,
     * and onError also logs the SDK's error message.
     */
    open class BaseUiListener : IUiListener {
        override fun onComplete(response: Any) {
            ToastUtil.showResource(R.string.share_success)
        }

        override fun onError(e: UiError) {
            Logger.error("QQManager", "QQ/Qzone share error: ${e.errorMessage}")
            ToastUtil.showResource(R.string.share_failed)
        }

        override fun onCancel() {
            ToastUtil.showResource(R.string.share_cancel)
        }
    }
}
