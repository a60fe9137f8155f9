/*
 * Checks that a WeChat share response reaching WXEntryActivity becomes a WXResultEvent on the
 * event bus. The response is sent with the SDK's own sender, so the Intent has the layout the SDK
 * expects. That Intent is taken from the application's started activities and used to create the
 * activity. The test object subscribes to the bus only around activity creation and collects
 * events in a list.
 */
package com.sina.ssvideo.wxapi

import android.os.Bundle
import com.sina.ssvideo.Starts
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.xvideo.module.share.WXResultEvent
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {

    @Before
    fun setUp() = Starts.prepare()

    /**
     * Filled by onResult; JUnit makes a new instance for each test, so the list starts empty.
     */
    private val events = mutableListOf<WXResultEvent>()

    /**
     * With no thread mode given, greenrobot EventBus delivers on the posting thread, so an event
     * posted during create() is already in the list when create() returns.
     */
    @Subscribe
    fun onResult(event: WXResultEvent) {
        events += event
    }

    @Test
    fun weChatShareResponsePostsItsResult() {
        val app = RuntimeEnvironment.getApplication()
        // the response intent as WeChat sends it: the SDK's own sender, aimed at this app's entry activity
        val resp = SendMessageToWX.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            // A tag, a comma, then query-style pairs; the event must split this into extra "share"
            // and params lid=5001 and type=1.
            transaction = "share,lid=5001&type=1"
        }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=test"
            token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG
            bundle = Bundle().also { resp.toBundle(it) }
        })
        // send() only starts an activity; the shadow application keeps that Intent so it can be
        // fed to the activity by hand.
        val intent = shadowOf(app).nextStartedActivity.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        assertEquals(WXEntryActivity::class.java.name, intent.component?.className)

        // Registered only while the activity is created, so later posts are not collected.
        EventBusHelper.registerEvent(this)
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
        EventBusHelper.unregisterEvent(this)

        assertTrue(activity.isFinishing)
        // single() also fails if the result was posted more than once.
        val event = events.single()
        assertEquals(0, event.code)
        assertEquals("share", event.extra)
        assertEquals(mapOf("lid" to "5001", "type" to "1"), event.params.toMap())
    }
}
