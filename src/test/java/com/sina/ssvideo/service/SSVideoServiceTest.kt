/*
 * Starts SSVideoService under Robolectric with a "from" extra. It then checks what the service did
 * to the push agent, the foreground notification and the log. Starts.prepare in setUp has already
 * run the app's start, which put non-default click and message handlers on the agent. The test
 * keeps a reference to that message handler to see that the service replaces it with a new one.
 */
package com.sina.ssvideo.service

import android.content.Intent
import com.sina.ssvideo.Starts
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SSVideoServiceTest {

    @Before
    fun setUp() = Starts.prepare()

    @Test
    fun registersPushWhenPushProcessIsAbsent() {
        // the app's start put its own handlers in place; the service registers again
        val agent = PushAgent.getInstance(RuntimeEnvironment.getApplication())
        // assertNotSame on the Class objects checks that the installed handlers are subclasses,
        // not the library's default classes.
        assertNotSame(UmengNotificationClickHandler::class.java, agent.notificationClickHandler.javaClass)
        val handler = agent.messageHandler
        assertNotSame(UmengMessageHandler::class.java, handler.javaClass)

        val controller = Robolectric.buildService(SSVideoService::class.java, Intent().putExtra("from", "test"))
        // One create, then one startCommand with flags 0 and start id 1, in the order the system
        // uses.
        val service = controller.create().startCommand(0, 1).get()

        assertNotSame(handler, agent.messageHandler)
        // The service is expected to set the displayed-notification limit to 3, go to the
        // foreground on channel "1000", and stop itself when done.
        assertEquals(3, agent.displayNotificationNumber)
        assertEquals("1000", shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(ShadowLog.getLogsForTag("SSVideoService").any { it.msg == "Started from: test , device: unknown device id" })
    }
}
