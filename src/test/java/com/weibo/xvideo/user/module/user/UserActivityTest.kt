/*
 * Opens UserActivity for a uid passed as the uid extra and checks it against the test server's
 * data. The first load fills the title, the header and ten of that user's videos, and scrolling to
 * the load-more row fetches one more from user/videos. A second test checks that the page's list
 * is registered with VideoSourceManager under user_ plus the uid until the activity is destroyed,
 * and not after.
 */
package com.weibo.xvideo.user.module.user

import android.content.Intent
import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.manager.VideoSourceManager
import com.weibo.xvideo.user.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserActivityTest {

    @Before
    fun setUp() = Starts.prepare()

    @Test
    fun loadsTheProfileAndItsVideosThenTheNextPage() {
        // The uid is passed as a Long extra.
        val intent = Intent().putExtra("uid", 1001L)
        val activity = Robolectric.buildActivity(UserActivity::class.java, intent).setup().get()
        val recycler = activity.findViewById<RecyclerViewEx>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as BaseRecyclerCommonAdapter<Status>
        Starts.runUntil { adapter.getDataSize() > 0 }

        // user/timeline: the profile in the header and title, and the first ten videos, newest first
        assertEquals("Lin Xiao", activity.findViewById<TextView>(com.weibo.cd.base.R.id.toolbar_text).text.toString())
        assertEquals("Lin Xiao", activity.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals(10, adapter.getDataSize())
        // Every loaded video belongs to uid 1001.
        assertEquals(listOf(1001L), adapter.getData().map { it.user.uid }.distinct())

        // scrolled to the end, the load-more row asks user/videos for the rest
        recycler.scrollToPosition(adapter.itemCount - 1)
        Starts.runUntil { adapter.getDataSize() == 11 }
        assertEquals(11, adapter.getDataSize())
        assertEquals(5901L, adapter.getData().last().lid)
        // The load-more request carried the cursor 10.
        assertEquals("10", Starts.server.requests("user/videos").last()["cursor"])
    }

    @Test
    fun aClosedProfileNoLongerHandsOnItsVideoList() {
        val page = Robolectric.buildActivity(UserActivity::class.java, Intent().putExtra("uid", 1002L)).setup()
        // while the page is open, fullscreen reaches its list under this key
        assertNotNull(VideoSourceManager.getDataSource("user_1002"))

        // The lifecycle is driven all the way to destroy before checking the registration.
        page.pause().stop().destroy()
        assertNull(VideoSourceManager.getDataSource("user_1002"))
    }
}
