/*
 * Wraps one WeChat SDK client, registered with the app ID when the object is first touched, and
 * turns share calls into SDK requests. Each share method builds a media message (a web page, or a
 * local image path), adds an optional thumbnail, tags it with a transaction string from
 * buildTransaction, picks the chat or timeline scene and sends it. Intents coming back from WeChat
 * are routed to a caller-supplied handler through handleWeixinIntent. compressThumb is a separate
 * helper that shrinks a bitmap before it is used as a thumbnail.
 */
package com.weibo.xvideo.module.share

import android.content.Intent
import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.ImageUtil

object WechatManager {

    private const val WEIXIN_APP_KEY: String = "YOUR_WECHAT_APP_ID"
    private const val WX_SHARE_PREFIX_FRIEND = "type_friend"
    private const val WX_SHARE_PREFIX_PYQ = "type_pyq"

    /**
     * Built in the object's initializer, so BaseApplication.instance must already be set the first
     * time any member of WechatManager is used.
     */
    private val api: IWXAPI = WXAPIFactory.createWXAPI(BaseApplication.instance, WEIXIN_APP_KEY).apply {
        registerApp(WEIXIN_APP_KEY)
    }

    val isWeixinInstalled: Boolean get() = api.isWXAppInstalled

    /**
     * Hands an intent received from WeChat to the SDK, which dispatches it to the given handler.
     */
    fun handleWeixinIntent(intent: Intent, handler: IWXAPIEventHandler) {
        api.handleIntent(intent, handler)
    }

    fun shareWebpageToFriend(
            title: String,
            url: String,
            des: String,
            bitmap: Bitmap?,
            extras: Map<String, String?>?) {
        val webpageObject = WXWebpageObject()
        webpageObject.webpageUrl = url
        val msg = WXMediaMessage()
        msg.title = title
        msg.description = des
        msg.mediaObject = webpageObject
        if (bitmap != null) {
            msg.thumbData = ImageUtil.bitmapToBytes(bitmap, true)
        }
        val req = SendMessageToWX.Req()
        // Friend shares pair the friend prefix with the session scene; the timeline methods pair
        // the other prefix with the timeline scene.
        req.transaction = buildTransaction(WX_SHARE_PREFIX_FRIEND, extras)
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        api.sendReq(req)
    }

    fun shareWebpageToTimeline(
            title: String,
            url: String,
            des: String,
            bitmap: Bitmap?,
            extras: Map<String, String?>?) {
        val webpageObject = WXWebpageObject()
        webpageObject.webpageUrl = url
        val msg = WXMediaMessage()
        msg.title = title
        msg.description = des
        msg.mediaObject = webpageObject
        if (bitmap != null) {
            msg.thumbData = ImageUtil.bitmapToBytes(bitmap, true)
        }
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction(WX_SHARE_PREFIX_PYQ, extras)
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
    }

    fun shareImageToTimeline(
            path: String,
            bitmap: Bitmap? = null,
            extras: Map<String, String?>? = null) {
        val imageObject = WXImageObject()
        // Image shares carry only a path and an optional thumbnail; unlike the webpage shares, no
        // title or description is set.
        imageObject.setImagePath(path)
        val msg = WXMediaMessage()
        msg.mediaObject = imageObject
        if (bitmap != null) {
            msg.thumbData = ImageUtil.bitmapToBytes(bitmap, true)
        }
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction(WX_SHARE_PREFIX_PYQ, extras)
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
    }

    fun shareImageToFriend(
            path: String,
            bitmap: Bitmap? = null,
            extras: Map<String, String?>? = null) {
        val imageObject = WXImageObject()
        imageObject.setImagePath(path)
        val msg = WXMediaMessage()
        msg.mediaObject = imageObject
        if (bitmap != null) {
            msg.thumbData = ImageUtil.bitmapToBytes(bitmap, true)
        }
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction(WX_SHARE_PREFIX_FRIEND, extras)
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        api.sendReq(req)
    }

    private fun buildTransaction(prefix: String, extras: Map<String, String?>?): String {
        // Joins the extras as key=value pairs with '&' after a comma; prefix type_friend with
        // {a=1, b=null} gives "type_friend,a=1&b=null", and null extras give just "type_friend,".
        return prefix + "," + (extras?.asSequence()?.map { (key, value) -> key + "=" + value }?.joinToString("&") ?: "")
    }

    // Shrinks the bitmap in 10px width steps until its encoded size is at most 32 KB
    fun compressThumb(bitmap: Bitmap?): Bitmap? {
        if (bitmap != null) {
            var width = bitmap.width
            // The height-to-width ratio is fixed from the original so every step keeps the aspect;
            // 500x750 gives 1.5, so the first step is 490x735.
            val ratio = bitmap.height * 1.0f / width
            var thumbBit = bitmap
            var bytes = ImageUtil.bitmapToBytes(bitmap, false)
            while (bytes.size > 32 * 1024) {
                width -= 10
                // Each step resizes from the original bitmap rather than from the previous step's
                // result.
                thumbBit = ImageUtil.resizeBitmap(bitmap, width, (ratio * width).toInt())
                bytes = ImageUtil.bitmapToBytes(thumbBit, false)
            }
            // A bitmap that already encodes to 32 KB or less is returned untouched, and a null
            // input is returned as null.
            return thumbBit
        }
        return bitmap
    }
}
