/*
 * Checks the favorites screen against the test server. Two statuses are favorited through
 * addFavorite, with a counter raised in each success callback, and the activity lists them.
 * FavoriteEvents posted on the bus then add a third on top and drop the first.
 */
package com.weibo.xvideo.user.module.favorite

import com.sina.ssvideo.Starts
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.event.FavoriteEvent
import com.weibo.xvideo.module.manager.addFavorite
import com.weibo.xvideo.user.R
import com.weibo.xvideo.user.UserTests
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoriteActivityTest {

    @Before
    fun setUp() {
        Starts.prepare()
        UserTests.login()
    }

    @Test
    fun listsFavoritedVideosAndFollowsFavoriteEvents() {
        val (first, second, third) = UserTests.statuses()
        var done = 0
        // Each add waits for its callback before the next one is sent.
        addFavorite(first, null, { done++ }, {})
        Starts.runUntil { done == 1 }
        addFavorite(second, null, { done++ }, {})
        Starts.runUntil { done == 2 }

        val activity = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        @Suppress("UNCHECKED_CAST")
        val adapter = activity.findViewById<RecyclerViewEx>(R.id.recycler_view).adapter as BaseRecyclerCommonAdapter<Status>
        Starts.runUntil { adapter.getDataSize() == 2 }
        // Compared as sets, because this part does not check the order.
        assertEquals(setOf(first.lid, second.lid), adapter.getData().map { it.lid }.toSet())

        // favorited elsewhere: on top at once; unfavorited: gone
        EventBusHelper.postEvent(FavoriteEvent(third, true))
        EventBusHelper.postEvent(FavoriteEvent(first, false))
        // Adding the third on top and removing the first leaves [third, second]; waiting on both
        // size and head avoids asserting mid-update.
        Starts.runUntil { adapter.getDataSize() == 2 && adapter.getData()[0] == third }
        assertEquals(listOf(third.lid, second.lid), adapter.getData().map { it.lid })
    }
}
