/*
 * Chain step that makes sure the app may install unknown apps before the chain continues; below
 * Android O it always passes. doAction stores the callback, subscribes to the event bus and opens
 * PermissionActivity. When that activity closes it posts event_install_permission, and onEvent
 * re-checks the permission, then continues the chain or interrupts it and calls onFailed.
 */
package com.weibo.xvideo.common.install

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.weibo.cd.base.action.ChainCallback
import com.weibo.cd.base.action.Factor
import com.weibo.cd.base.util.EventBusHelper
import org.greenrobot.eventbus.Subscribe

class InstallFactor(
    private val context: Context, private var onFailed: (() -> Unit)? = null
) : Factor {
    private var callback: ChainCallback? = null

    override fun isValid() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    override fun doAction(callback: ChainCallback) {
        this.callback = callback
        // Registering before starting the activity keeps the event posted on its close from being
        // missed.
        EventBusHelper.registerEvent(this)
        val intent = Intent(
            context, PermissionActivity::class.java
        )
        // A non-Activity context can only start an activity in a new task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    @Subscribe
    fun onEvent(event: String) {
        if ("event_install_permission" == event) {
            // Unsubscribing first makes this a one-shot wait per doAction.
            EventBusHelper.unregisterEvent(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (context.packageManager.canRequestPackageInstalls()) {
                    callback?.onContinue()
                } else {
                    callback?.onInterrupt()
                    onFailed?.invoke()
                }
            } else {
                callback?.onContinue()
            }
        }
    }
}
