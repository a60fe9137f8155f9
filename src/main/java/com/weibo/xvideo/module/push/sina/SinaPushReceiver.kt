/*
 * Turns broadcasts from the Sina push SDK into calls on the module's shared Callback. The integer
 * "action" extra picks the case: a push data packet becomes a PushMessage, a gdid bundle becomes a
 * Token, and a failed channel switch becomes an error Token. Each delivery is posted to the main
 * thread and reads the companion callback only when it runs. Unknown actions are ignored,
 * including -1 when the extra is missing.
 */
package com.weibo.xvideo.module.push.sina

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.sina.push.model.ActionResult
import com.sina.push.response.PushDataPacket
import com.sina.push.service.message.GdidServiceMsg
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.module.push.Callback
import com.weibo.xvideo.module.push.Target
import com.weibo.xvideo.module.push.entity.PushEntity
import com.weibo.xvideo.module.push.entity.PushMessage
import com.weibo.xvideo.module.push.entity.Token

import org.json.JSONObject

class SinaPushReceiver : BroadcastReceiver() {
    /**
     * Bound to the main looper, so every callback runs as a later main-thread message after
     * onReceive has returned.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra("action", -1)) {
            10001 -> {
                val packet = intent.getParcelableExtra<PushDataPacket>("KEY_MSG_MPS_PUSH_DATA")
                if (packet != null) {
                    try {
                        // The raw JSON holds a second JSON document as a string under "extra".
                        // With a null fallback, optString returns null when the key is absent.
                        val obj = JSONObject(packet.srcJson)
                        val s = obj.optString("extra", null)
                        Logger.debug("PushHelper", s)
                        if (TextUtils.isEmpty(s)) {
                            return
                        }
                        val entity = JsonUtil.fromJson(s, PushEntity::class.java)
                        // A null entity, or one without the "xvideo" object, is dropped silently
                        // and no callback fires.
                        if (entity?.extra == null) {
                            return
                        }
                        val message = PushMessage()
                        message.title = entity.title
                        message.description = entity.content
                        message.scheme = entity.extra?.scheme
                        message.image = entity.extra?.image
                        message.target = Target.NONE
                        //回调可能为空
                        handler.post { callback?.onMessageArrive(context, message) }
                    } catch (e: Exception) {
                        // Any parse or mapping failure is only logged, so the push is lost.
                        Logger.error("PushHelper", e)
                    }

                }
            }
            10003 -> {
                val bundle = intent.getBundleExtra("KEY_MSG_GDID")
                val msg = GdidServiceMsg()
                msg.parserFromBundle(bundle)
                val token = Token()
                token.regId = msg.gdid
                token.target = Target.NONE
                //回调可能为空
                handler.post {
                    callback?.onRegister(context, token)
                }
            }
            10008 -> {
                val result = intent.getParcelableExtra<ActionResult>("KEY_MSG_ACTION_SWITCH_CHANNEL")
                if (result.resultCode == 1) {
                    //推送通道已打开 可接收push
                    Logger.info("PushHelper", "mps open channel success, ready to receive push msg.")
                } else {
                    Logger.error("PushHelper", "mps can not receive push msg now.")
                    // This check only skips building the Token. The posted lambda checks again,
                    // because callback can be cleared before the message runs.
                    if (callback != null) {
                        val token = Token()
                        token.code = result.resultCode.toLong()
                        token.msg = result.reason
                        token.target = Target.NONE
                        //回调可能为空
                        handler.post { callback?.onRegister(context, token) }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every receiver instance. Until it is set, messages and tokens are dropped.
         */
        var callback: Callback? = null
    }
}
