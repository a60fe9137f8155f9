/*
 * Sets up push delivery through Umeng (with Xiaomi and Huawei vendor registration) and a Sina
 * channel, and turns incoming messages and notification taps into in-app navigation. registerPush
 * connects the custom notification builder and the shared click handler to the Umeng agent, and
 * the Sina callback to its receiver. Umeng taps reach the click handler directly, or through
 * parseMessage, which rebuilds the message from an intent's JSON "body". The click handler routes
 * to schemes, named activities, the web page or the splash screen, and opens the main screen first
 * when the app has no activities. The alias methods bind a positive user ID to this device under
 * the "Weibo" alias type.
 */
package com.weibo.xvideo.module.push

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.sina.push.PushManager
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.router.Scheme
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.module.push.entity.PushMessage
import com.weibo.xvideo.module.push.entity.Token
import com.weibo.xvideo.module.push.sina.SinaPushReceiver
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.xiaomi.MiPushRegistar
import org.json.JSONObject

object PushHelper {

    private const val TAG = "PushHelper"

    /**
     * 注册推送
     *
     * @param application Application
     */
    fun registerPush(application: Application) {
        // Vendor channels are registered before the Umeng agent, so pushes can also arrive through
        // the Xiaomi and Huawei system services.
        MiPushRegistar.register(application, "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY")
        HuaWeiRegister.register(application)

        val agent = PushAgent.getInstance(application)
        // 注册推送服务，每次调用register方法都会回调该接口
        agent.register(object : IUmengRegisterCallback {

            override fun onSuccess(deviceToken: String?) {
                Logger.info(TAG, "Token: $deviceToken")
            }

            override fun onFailure(s: String?, s1: String?) {
                Logger.error(TAG, "$s, $s1")
            }
        })

        agent.notificationClickHandler = notificationClickHandler

        agent.messageHandler = object : UmengMessageHandler() {

            // Builds every Umeng notification on channel "1000", the same channel id the Sina path
            // posts to.
            override fun getNotification(context: Context, msg: UMessage): Notification {
                val builder = NotificationCompat.Builder(BaseApplication.instance, "1000")
                        .setContentTitle(msg.title)
                        .setTicker(msg.ticker)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(NotificationCompat.DEFAULT_SOUND)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)

                var smallIcon = getSmallIconId(context, msg)
                // A negative id means the message named no usable small icon, so the app's own
                // drawable is used instead.
                if (smallIcon < 0) {
                    smallIcon = R.drawable.queue_icon_weibo
                }
                builder.setSmallIcon(smallIcon)
                val largeIcon = getLargeIcon(context, msg)
                largeIcon?.let {
                    builder.setLargeIcon(largeIcon)
                }
                if (!TextUtils.isEmpty(msg.text)) {
                    builder.setContentText(msg.text)
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(msg.text))
                }
                // A builder keeps only the last style it is given. When an expanded image is
                // present, the picture style replaces the big-text style, while the text still
                // shows as the content text.
                if (!TextUtils.isEmpty(msg.expand_image)) {
                    builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(getExpandImage(context, msg)))
                }
                return builder.build()
            }
        }

        agent.displayNotificationNumber = 3 // 通知栏展示的通知的最大个数
        agent.muteDurationSeconds = 60 // App在前台运行时，收到通知不弹出通知栏消息的时长
        // Arguments are start hour, start minute, end hour and end minute, so the quiet period
        // runs from 23:00 to 07:00.
        agent.setNoDisturbMode(23, 0, 7, 0) // 对免打扰进行设置

        // 新浪MPS推送通道 (appid 1004)
        SinaPushReceiver.callback = sinaPushCallback
        // The callback is assigned before the channel is initialised, so events the channel
        // delivers afterwards find a handler.
        PushManager.getInstance(application).initPushChannel("1004", "0", Build.config.buildVersion, "")
    }

    /**
     * 新浪推送回调: a message shows as a notification on channel "1000" whose tap opens its scheme
     */
    private val sinaPushCallback = object : Callback {

        override fun onRegister(context: Context, token: Token) {
            // A code of 0 counts as a successful registration; any other code is logged as an
            // error.
            if (token.code == 0L) {
                Logger.info(TAG, "Token: $token")
            } else {
                Logger.error(TAG, "$token")
            }
        }

        override fun onMessageArrive(context: Context, message: PushMessage) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(message.scheme))
                    .setPackage(context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The same value serves as the notification id and the PendingIntent request code, so
            // each notification gets its own intent. toInt keeps the low 32 bits, so the id can be
            // negative, and two messages in the same millisecond replace each other.
            val id = System.currentTimeMillis().toInt()
            val builder = NotificationCompat.Builder(context, "1000")
                    .setContentTitle(message.title)
                    .setContentText(message.description)
                    .setSmallIcon(R.drawable.queue_icon_weibo)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or if (android.os.Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0))
            NotificationManagerCompat.from(context).notify(id, builder.build())
        }
    }

    /**
     * 通知解析
     * @param context Context
     * @param intent Intent
     */
    fun parseMessage(context: Context, intent: Intent) {
        // Only an intent that carries a non-empty "body" is handled. A body that is not valid JSON
        // makes the JSONObject constructor throw a JSONException out of this method.
        val bodyStr = intent.getStringExtra("body")
        if (!TextUtils.isEmpty(bodyStr)) {
            val message = UMessage(JSONObject(bodyStr))
            // 设置为点击或消失由合作方定，或者按照下面行代码处理
            message.clickOrDismiss = true
            // 启动应用
            // handler处理点击动作
            if (BaseApplication.instance.hasActivities() || "go_app" == message.after_open) {
                notificationClickHandler.handleMessage(context, message)
            } else {
                ARouter.getInstance().build("/app/main").navigation(context)
                Handler(Looper.getMainLooper()).postDelayed({ notificationClickHandler.handleMessage(context, message) }, 1000L)
            }
        }
    }

    fun onAppStart2(context: Context) {
        PushAgent.getInstance(context).onAppStart()
    }

    fun getRegistrationId(context: Context): String {
        return PushAgent.getInstance(context).registrationId
    }

    /**
     * 添加别名
     * @param uid 用户ID
     */
    fun addAlias2(uid: Long) {
        // Zero and negative IDs are ignored. The alias type "Weibo" must match between adding and
        // deleting, or the delete does not find the alias.
        if (uid > 0) {
            PushAgent.getInstance(BaseApplication.instance).addAlias(uid.toString(), "Weibo", object : UTrack.ICallBack {
                override fun onMessage(isSuccess: Boolean, message: String?) {
                    Logger.info(TAG, "addAlias: $isSuccess $message")
                }
            })
        }
    }

    /**
     * 删除别名
     * @param uid 用户ID
     */
    fun deleteAlias2(uid: Long) {
        if (uid > 0) {
            PushAgent.getInstance(BaseApplication.instance).deleteAlias(uid.toString(), "Weibo", object : UTrack.ICallBack {
                override fun onMessage(isSuccess: Boolean, message: String?) {
                    Logger.info(TAG, "deleteAlias: $isSuccess $message")
                }
            })
        }
    }

    /**
     * Shared by the Umeng agent and parseMessage. Umeng calls one of the methods below according
     * to the message's after-open action.
     */
    private val notificationClickHandler = object : UmengNotificationClickHandler() {

        override fun dealWithCustomAction(context: Context, msg: UMessage) {
            Logger.info(TAG, "onAction:" + msg.custom + " " + msg.extra)
            // On a cold start the main screen is opened under the scheme's target. This is skipped
            // when the scheme itself points at the main or start screen, so that screen is not
            // opened twice.
            if (!BaseApplication.instance.hasActivities()) {
                if (!Scheme.isMainOrStartScheme(msg.custom)) {
                    ARouter.getInstance().build("/app/main").navigation(context)
                }
            }
            // Extras are passed only when the map is non-null and non-empty; a null map compares
            // false against true.
            var isSuccess = if (msg.extra?.isNotEmpty() == true) {
                Scheme.openScheme(msg.custom, msg.extra, context)
            } else {
                Scheme.openScheme(msg.custom, context)
            }
            // If the scheme could not be opened and nothing is on screen, the splash screen is
            // shown so the tap still opens the app.
            if (!isSuccess) {
                if (!BaseApplication.instance.hasActivities()) {
                    ARouter.getInstance().build("/app/splash").navigation(context);
                }
            }
        }

        override fun openActivity(context: Context, msg: UMessage) {
            Logger.info(TAG, "openActivity:" + msg.activity + " " + msg.extra)
            val activity = msg.activity?.trim()?.toString()
            if (!TextUtils.isEmpty(activity)) {
                val intent = Intent()
                msg.extra?.let { map ->
                    for ((key, value) in map) {
                        value?.let {
                            // The order of checks decides the extra's type. For example, "True"
                            // becomes a Boolean, "42" an Int, "5000000000" a Long (too big for
                            // Int), "1.5" a Float and "abc" stays a String. Null values are
                            // skipped.
                            when {
                                isBooleanString(value) -> {
                                    intent.putExtra(key, value.toBoolean())
                                }
                                isIntegerString(value) -> {
                                    intent.putExtra(key, value.toInt())
                                }
                                isLongString(value) -> {
                                    intent.putExtra(key, value.toLong())
                                }
                                isFloatString(value) -> {
                                    intent.putExtra(key, value.toFloat())
                                }
                                isDoubleString(value) -> {
                                    intent.putExtra(key, value.toDouble())
                                }
                                else -> {
                                    intent.putExtra(key, value)
                                }
                            }
                        }
                    }
                }
                // With a live activity, the intent starts from that activity's context. Otherwise
                // the application context needs FLAG_ACTIVITY_NEW_TASK. Any failure to start, such
                // as an unknown class name, is caught and logged.
                val topActivity = BaseApplication.instance.getTopActivity()
                try {
                    if (topActivity != null) {
                        intent.setClassName(topActivity, msg.activity)
                        topActivity.startActivity(intent)
                    } else {
                        intent.setClassName(BaseApplication.instance, msg.activity)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        BaseApplication.instance.startActivity(intent)
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "Not found the activity:" + msg.activity)
                }
            }

        }

        override fun openUrl(context: Context, msg: UMessage) {
            Logger.info(TAG, "openUrl:" + msg.url + " " + msg.extra)
            val url = msg.url?.trim()?.toString()
            if (!TextUtils.isEmpty(url)) {
                // Every extra is forwarded to the web route as a string argument next to the
                // trimmed URL.
                val postcard = ARouter.getInstance().build("/app/web").withString("url", url)
                msg.extra?.let { map ->
                    for ((key, value) in map) {
                        postcard.withString(key, value)
                    }
                }
                postcard.navigation(context)
            }
        }

        override fun launchApp(context: Context, msg: UMessage) {
            Logger.info(TAG, "openUrl:" + msg.url + " " + msg.extra)
            // Only a cold start needs work here; if activities already exist, the tap just brings
            // the app forward.
            if (!BaseApplication.instance.hasActivities()) {
                ARouter.getInstance().build("/app/splash").navigation(context);
            }
        }
    }

    private fun isBooleanString(value: String): Boolean {
        // Matching ignores case, and Kotlin's toBoolean also ignores case, so "TRUE" becomes true.
        val lowerCase = value.toLowerCase()
        return (lowerCase == "false" || lowerCase == "true")
    }

    /**
     * This check and the three below probe by parsing: a NumberFormatException means the text is
     * not of that type.
     */
    private fun isIntegerString(value: String): Boolean {
        return try {
            value.toInt()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    private fun isLongString(value: String): Boolean {
        return try {
            value.toLong()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    private fun isFloatString(value: String): Boolean {
        return try {
            value.toFloat()
            true
        } catch (e: NumberFormatException) {
            false
        }

    }

    private fun isDoubleString(value: String): Boolean {
        return try {
            value.toDouble()
            true
        } catch (e: NumberFormatException) {
            false
        }

    }
}
