/*
 * Registers two notification channels on Android 8.0 and later. Id 1000 has high importance with
 * vibration, and id 1002 has low importance without vibration.
 */
package com.weibo.xvideo.common

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotifyHelper {
    @TargetApi(Build.VERSION_CODES.O)
    fun createChannels(context: Context) {
        // @TargetApi only silences lint, so this runtime check is what keeps older devices away
        // from NotificationChannel. On those devices nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, "1000", "通知消息", NotificationManager.IMPORTANCE_HIGH, true)
            createChannel(context, "1002", "App更新提示", NotificationManager.IMPORTANCE_LOW, false)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel(context: Context, id: String, name: String, importance: Int,
                              enableVibration: Boolean) {
        val channel = NotificationChannel(id, name, importance)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channel settings only take effect if applied before the channel is registered
        channel.enableVibration(enableVibration)
        manager.createNotificationChannel(channel)
    }
}
