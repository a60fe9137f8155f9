package com.weibo.xvideo.module.push.sina

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import com.sina.push.PushManager
import com.sina.push.datacenter.Const
import com.sina.push.service.SinaPushService
import com.sina.push.stub.PushServer
import com.sina.ssvideo.Starts
import com.sina.ssvideo.main.SchemeActivity
import com.weibo.xvideo.video.module.detail.DetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Sina MPS path that the app's start opens, against the push server stand-in. One test: the SDK's
 * singletons keep the first context they get, so the connection is made once and the message, heartbeat
 * and stored gdid are checked on it in turn.
 */
@RunWith(RobolectricTestRunner::class)
class SinaPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PushServer()

    @Before
    fun setUp() = Starts.prepare()

    @After
    fun stop() {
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
    fun theStartsChannelShowsAMessageWhoseTapOpensItsLinkThenHeartbeatAndGdid() {
        // the app's start asked for the push service with its init command; the debug settings point it here
        val pm = PushManager.getInstance(app)
        pm.setIPDebuggable(true)
        pm.setDebugIP(server.host)
        pm.setDebugPort(server.port)
        val command = shadowOf(app).nextStartedService
        Robolectric.buildService(SinaPushService::class.java, command).create().startCommand(0, 1)
        await { server.loginCount == 1 }

        // a message sent by the server shows as a notification on channel 1000
        server.push("1004", """{"title":"T","content":"C","xvideo":{"scheme":"ssvideo://status?lid=5001&sid=s5001&type=1","image":"a.png"}}""")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // (the service's own foreground notification has no channel)
        await { notifications.allNotifications.any { it.channelId == "1000" } }
        val notification = notifications.allNotifications.single { it.channelId == "1000" }
        assertEquals("T", shadowOf(notification).contentTitle)
        assertEquals("C", shadowOf(notification).contentText)

        // its tap is the link, which SchemeActivity opens: the main screen, then the status detail
        notification.contentIntent.send()
        val link = shadowOf(app).nextStartedActivity
        assertEquals(SchemeActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        Robolectric.buildActivity(SchemeActivity::class.java, link).create()
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component?.className)
        assertEquals(5001L, detail.getLongExtra("lid", 0))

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
