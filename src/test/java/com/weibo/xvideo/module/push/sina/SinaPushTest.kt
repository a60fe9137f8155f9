package com.weibo.xvideo.module.push.sina

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import com.sina.push.PushManager
import com.sina.push.datacenter.Const
import com.sina.push.service.SinaPushService
import com.sina.push.stub.PushServer
import com.weibo.xvideo.module.push.Callback
import com.weibo.xvideo.module.push.entity.PushMessage
import com.weibo.xvideo.module.push.entity.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Sina MPS path against the push server stand-in. One test: the SDK's singletons keep the
 * first context they get, so the connection is made once and the message, heartbeat and stored
 * gdid are checked on it in turn.
 */
@RunWith(RobolectricTestRunner::class)
class SinaPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PushServer()

    @After
    fun stop() {
        SinaPushReceiver.callback = null
        server.close()
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun messageHeartbeatAndGdidReachTheApp() {
        val pm = PushManager.getInstance(app)
        pm.setIPDebuggable(true)
        pm.setDebugIP(server.host)
        pm.setDebugPort(server.port)
        pm.initPushChannel("1004", "0", "from", "wm")
        val command = shadowOf(app).nextStartedService
        Robolectric.buildService(SinaPushService::class.java, command).create().startCommand(0, 1)
        await { server.loginCount == 1 }

        // a message sent by the server reaches SinaPushReceiver as a PushMessage
        var arrived: PushMessage? = null
        var gdid: String? = null
        SinaPushReceiver.callback = object : Callback {
            override fun onRegister(context: Context, token: Token) {
                gdid = token.regId
            }

            override fun onMessageArrive(context: Context, message: PushMessage) {
                arrived = message
            }
        }
        server.push("1004", """{"title":"T","content":"C","xvideo":{"scheme":"ssvideo://main?tab=story","image":"a.png"}}""")
        await { arrived != null }
        assertEquals("T", arrived!!.title)
        assertEquals("C", arrived!!.description)
        assertEquals("ssvideo://main?tab=story", arrived!!.scheme)
        assertEquals("a.png", arrived!!.image)

        // the heartbeat alarm set after login sends a heartbeat the server sees
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val heartbeat = alarms.first { it.operation?.let { op -> shadowOf(op).savedIntent.action } == "com.sina.heartbeat.action.1004" }
        heartbeat.operation!!.send()
        await { server.heartbeatCount == 1 }

        // the provider answers the gdid the server gave
        val stored = app.contentResolver.query(Const.get_URI_GDID(app), null, null, null, null)!!.use {
            it.moveToFirst()
            it.getString(0)
        }
        assertFalse(stored.isNullOrEmpty())
        assertEquals(pm.gdid, stored)
    }
}
