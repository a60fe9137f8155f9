/*
 * Runs a short-lived service that, on each start, logs who started it and checks whether the app's
 * ":channel" process is running. When that process is missing it calls PushHelper.registerPush. On
 * Android 8.0 and above, onCreate first puts the service in the foreground with a fixed
 * notification. onStartCommand then does the check and stops the service, so each start performs
 * one check.
 */
package com.sina.ssvideo.service

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.module.push.PushHelper

class SSVideoService : Service() {

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0以上
            startForeground(
                1, NotificationCompat.Builder(
                    applicationContext,
                    "1000"
                )
                    .setContentTitle("I'm here")
                    .setContentText("I'm running").build()
            )
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Extras are read only for logging. "from" and "did" fall back to placeholder text when
        // absent, and a null intent or bundle skips the log.
        intent?.extras?.let {
            Logger.debug(
                TAG,
                "Started from: ${it.getString(
                    "from",
                    "unknown source"
                )} , device: ${it.getString("did", "unknown device id")}"
            )
        }
        if (!isPushServiceAlive(this)) {
            Logger.debug(TAG, "PushService is not alive.")
            PushHelper.registerPush(BaseApplication.instance)
        } else {
            Logger.debug(TAG, "PushService is alive.")
        }
        // The service stops itself right after the check, whether or not push was registered.
        stopSelf()
        return super.onStartCommand(intent, flags, startId)
    }

    // 检查 ":channel" 推送进程是否在运行
    private fun isPushServiceAlive(context: Context): Boolean {
        // Any exception is swallowed and reported as not alive, which makes onStartCommand
        // register push again. That includes iterating a null process list.
        try {
            val activityManager =
                BaseApplication.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (serviceInfo in activityManager.runningAppProcesses) {
                if (serviceInfo.processName == "${context.packageName}:channel") {
                    return true
                }
            }
        } catch (e: Throwable) {
            // do nothing
        }
        return false
    }

    companion object {

        private const val TAG = "SSVideoService"

    }

}
