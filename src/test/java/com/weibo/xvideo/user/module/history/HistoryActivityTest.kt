/*
 * Records a watched status through HistoryManager, waits until it is stored, opens the history
 * screen, and checks that a Time row comes before the status. The last item of the title bar's
 * menu and the confirm dialog then clear both the store and the list. stored() reads the store on
 * its own single-thread executor and blocks for the result.
 */
package com.weibo.xvideo.user.module.history

import android.view.ViewGroup
import com.sina.ssvideo.Starts
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.common.db.HistoryManager
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.entity.Time
import com.weibo.xvideo.data.entity.Typeable
import com.weibo.xvideo.user.R
import com.weibo.xvideo.user.UserTests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    @Before
    fun setUp() = Starts.prepare()

    private fun stored() = Executors.newSingleThreadExecutor().submit<List<Long>> {
        HistoryManager.loadAll().map { it.lid }
    }.get()

    @Test
    fun showsAWatchedVideoUnderTodayAndClears() {
        val status = UserTests.statuses()[3]
        // the player records a video once 8 s of it were played
        HistoryManager.record(8000, status)
        // Polls the store rather than assuming record has already written it.
        Starts.runUntil { stored().contains(status.lid) }

        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        @Suppress("UNCHECKED_CAST")
        val adapter = activity.findViewById<RecyclerViewEx>(R.id.recycler_view).adapter as BaseRecyclerCommonAdapter<Typeable>
        Starts.runUntil { adapter.getDataSize() > 0 }
        // The Time row's time is -1, and the watched status is the row after it.
        assertEquals(-1L, (adapter.getData()[0] as Time).time)
        assertEquals(status, adapter.getData()[1] as Status)

        // the clear button in the title bar, then the confirm dialog
        val menu = activity.findViewById<ViewGroup>(com.weibo.cd.base.R.id.toolbar_menu_layout)
        // The clear action is taken to be the last child of the toolbar menu layout.
        menu.getChildAt(menu.childCount - 1).performClick()
        UserTests.confirm()
        Starts.runUntil { stored().isEmpty() }
        assertTrue(stored().isEmpty())
        // The adapter is emptied as well as the store.
        assertEquals(0, adapter.getDataSize())
    }
}
