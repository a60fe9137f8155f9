/*
 * Tests the video tab, got from ARouter's /video/main route and added to a bare Host activity,
 * after setUp has waited for ConfigManager to load the categories. Helpers read the first child
 * fragment, the first category's VideoListFragment, and from it the lids of the Status rows in its
 * RecyclerView adapter or its ErrorView's state; these are null or empty until those views exist,
 * so runUntil can poll them. The tests cover paging, error and retry with the server down, the
 * channels given to category pages made on a retry, and, with a Wi-Fi network and registered
 * clips, playback on the shared ContinuePlayHelper player across rows, tabs and the fullscreen
 * button.
 */
package com.weibo.xvideo.video.module.home

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.JsonParser
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.entity.Video
import com.weibo.xvideo.module.config.ConfigManager
import com.weibo.xvideo.module.video.ContinuePlayHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.module.video.receiver.VideoProgressReceiver
import com.weibo.xvideo.video.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource
import java.net.URL

/** The video tab (/video/main): category tabs from the config and the first category's list from status/list. */
@RunWith(RobolectricTestRunner::class)
class VideoFragmentTest {

    /**
     * A BaseActivity holding only a FrameLayout with a generated id, which gives openTab a
     * container to add the tab to.
     */
    class Host : BaseActivity() {
        /**
         * lazy hands the same FrameLayout to setContentView and to openTab, which needs its id.
         */
        val content by lazy { FrameLayout(this).apply { id = View.generateViewId() } }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(content)
        }
    }

    /**
     * Set by openTab, which every test calls before the helpers that read it.
     */
    private lateinit var tab: Fragment

    @Before
    fun setUp() {
        Starts.prepare()
        var configured = false
        // The callback sets the flag and runUntil waits for it, so the categories are loaded
        // before any tab opens.
        ConfigManager.requestConfig { configured = true }
        Starts.runUntil { configured }
    }

    private fun openTab() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        tab = ARouter.getInstance().build("/video/main").navigation() as Fragment
        // commitNow adds the tab at once, so its view exists on the next line.
        host.supportFragmentManager.beginTransaction().add(host.content.id, tab).commitNow()
    }

    /** The first category's list, once the pager has made it. */
    private fun list() = tab.childFragmentManager.fragments.firstOrNull() as VideoListFragment?

    private fun shown(): List<Long> {
        val adapter = list()?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter
        // Rows that are not a Status are dropped; a missing list, view or adapter gives an empty
        // list rather than failing.
        return (adapter as? BaseRecyclerCommonAdapter<*>)?.data.orEmpty().filterIsInstance<Status>().map { it.lid }
    }

    private fun errorState() = list()?.view?.findViewById<ErrorView>(R.id.error_view)?.state

    @Test
    fun showsTheCategoriesAndTheServersPagesOfTheFirstOne() {
        openTab()
        Starts.runUntil { shown().size == 10 }

        // Four category pages; the first page's rows are 5001 to 5010 and the last status/list
        // request asked for cid 1.
        assertEquals(4, tab.requireView().findViewById<ViewPager>(R.id.pager).adapter!!.count)
        assertEquals((5001L..5010L).toList(), shown())
        assertEquals("1", Starts.server.requests("status/list").last()["cid"])

        // Load more adds the server's next page, two rows here, giving 5001 to 5012.
        list()!!.onLoadMore()
        Starts.runUntil { shown().size == 12 }
        assertEquals((5001L..5012L).toList(), shown())
    }

    @Test
    fun withTheServerDownTheListShowsTheErrorViewAndRetryLoadsIt() {
        // Inside the block the first load fails and the list shows STATE_ERROR; the retry click
        // comes after it, when loading succeeds again.
        Starts.withServerDown {
            openTab()
            Starts.runUntil { errorState() == ErrorView.STATE_ERROR }
            assertEquals(ErrorView.STATE_ERROR, errorState())
        }
        list()!!.requireView().findViewById<ErrorView>(R.id.error_view).performClick()
        Starts.runUntil { shown().size == 10 }

        assertEquals((5001L..5010L).toList(), shown())
        assertEquals(ErrorView.STATE_HIDE, errorState())
    }

    @Test
    fun categoriesFirstFoundOnARetryGiveTheDefaultOneChannelZeroWhereverItStands() {
        // A copy of the loaded categories; emptying the live list makes the tab itself open on its
        // error view.
        val fetched = ArrayList(ConfigManager.categories)
        ConfigManager.categories.clear()
        openTab()
        val errorView = tab.requireView().findViewById<ErrorView>(R.id.error_view)
        Starts.runUntil { errorView.state == ErrorView.STATE_ERROR }

        // offline, the retry takes the cached categories, here with the default (cid 1) last
        ConfigManager.categories.addAll(fetched.reversed())
        val cm = BaseApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        errorView.performClick()
        Starts.runUntil { tab.childFragmentManager.fragments.size == 4 }

        // Maps each page's key_cid argument to its key_channel argument.
        val channels = tab.childFragmentManager.fragments.associate { it.requireArguments().getString("key_cid") to it.requireArguments().getInt("key_channel") }
        // With the order 5, 4, 3, 1, cids 5, 4 and 3 get channels 1, 2 and 3 by position, while
        // the default cid 1 gets channel 0 though it comes last.
        assertEquals(mapOf("5" to 1, "4" to 2, "3" to 3, "1" to 0), channels)
    }

    /** On Wi-Fi, with these videos registered with the media player shadow at this length. */
    private fun onWifi(lids: LongRange, duration: Int = 2000) {
        val cm = BaseApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marks a connected, available Wi-Fi network (subtype 0) as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        for (lid in lids) {
            // other tests' saved progress would resume these 2 s videos past their end
            VideoProgressReceiver.removeProgressState(lid)
            // Each video's HD URL comes from the detail endpoint and is registered in proxied form
            // with the given length and a 100 ms preparation delay.
            val body = URL(Starts.server.baseUrl() + "v1/status/detail?lid=$lid&sid=s$lid&type=1&cid=1").readText()
            val video = JsonParser.parseString(body).asJsonObject["data"].asJsonObject["status"].asJsonObject["video"]
            val url = JsonUtil.fromJson(video.toString(), Video::class.java).videoHdUrl
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoCacheManager.getProxyUrl(url)), ShadowMediaPlayer.MediaInfo(duration, 100))
        }
    }

    /** Taps the category's tab. */
    private fun tapTab(name: String) {
        val found = ArrayList<View>()
        // findViewsWithText matches any view in the tab strip whose text contains the name,
        // ignoring case; single() fails unless exactly one does.
        tab.requireView().findViewById<View>(R.id.tabs).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    @Test
    fun onWifiTheFirstRowPlaysOnTheSharedPlayerAndTheNextFollows() {
        // Twelve 2 s clips, so 5001 ends soon and the test can see what plays after it.
        onWifi(5001L..5012L)
        openTab()

        Starts.runUntil { playing() == 5001L && ContinuePlayHelper.getPlayer().state == 3 }
        assertEquals(5001L, playing())
        assertEquals(3, ContinuePlayHelper.getPlayer().state)

        // the 2 s video completes: a similar video is put in after it, and the list plays that next row
        Starts.runUntil { playing() != 5001L && ContinuePlayHelper.getPlayer().state == 3 }
        assertEquals(shown()[1], playing())
        // The first page's 10 rows plus the one put in.
        assertEquals(11, shown().size)
    }

    /**
     * Null while the shared player has no VideoDataSource.
     */
    private fun playing() = (ContinuePlayHelper.getPlayer().getDataSource() as? VideoDataSource)?.status?.lid

    @Test
    fun aOnePageCategoryListsEachVideoOnceAndEndsOnTheStopCover() {
        // 5001 lasts 60 s so Recommended keeps playing; the three Funny videos, 5013 to 5015, last
        // 2 s each.
        onWifi(5001L..5001L, 60000)
        onWifi(5013L..5015L)
        openTab()
        Starts.runUntil { shown().size == 10 }
        tapTab("Funny")
        // The Funny page is the second child fragment.
        val funny = tab.childFragmentManager.fragments[1] as VideoListFragment
        // Waits for state 5 on 5015, the last of the three Funny videos.
        Starts.runUntil { playing() == 5015L && ContinuePlayHelper.getPlayer().state == 5 }

        // "Funny" has three videos and no next page: no load-more footer, and the last one ends on the stop cover
        val adapter = funny.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as BaseRecyclerCommonAdapter<*>
        assertEquals(listOf(5013L, 5014L, 5015L), adapter.data.filterIsInstance<Status>().map { it.lid })
        assertEquals(5015L, playing())
        assertTrue(funny.requireView().findViewById<View>(R.id.replay).isShown)
    }

    @Test
    fun aRowWhoseStatusLostItsVideoFetchesItAgainAndPlaysWhenItsTabIsBack() {
        // Both videos last 60 s, so neither ends while the tabs are switched.
        onWifi(5001L..5001L, 60000)
        onWifi(5013L..5013L, 60000)
        openTab()
        Starts.runUntil { playing() == 5001L && ContinuePlayHelper.getPlayer().state == 3 }
        tapTab("Funny")
        Starts.runUntil { playing() == 5013L && ContinuePlayHelper.getPlayer().state == 3 }

        // list() is still the Recommended page; its first row, 5001, loses its video while Funny
        // is shown, and the test then waits for 5001 to play again once Recommended is back.
        val adapter = list()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as BaseRecyclerCommonAdapter<*>
        (adapter.data.first() as Status).video = null
        tapTab("Recommended")
        Starts.runUntil { playing() == 5001L && ContinuePlayHelper.getPlayer().state == 3 }
        assertEquals(5001L, playing())
        assertEquals(3, ContinuePlayHelper.getPlayer().state)
    }

    @Test
    fun afterACategorySwitchAndBackFullscreenOpensWithTheShownCategory() {
        onWifi(5001L..5001L, 60000)
        onWifi(5013L..5013L, 60000)
        openTab()
        Starts.runUntil { playing() == 5001L && ContinuePlayHelper.getPlayer().state == 3 }
        tapTab("Funny")
        Starts.runUntil { playing() == 5013L && ContinuePlayHelper.getPlayer().state == 3 }
        tapTab("Recommended")
        Starts.runUntil { playing() == 5001L && ContinuePlayHelper.getPlayer().state == 3 }

        // The fullscreen button's intent is recorded by the activity shadow rather than started,
        // and read back as the next started activity.
        list()!!.requireView().findViewById<View>(R.id.fullscreen).performClick()
        val fullscreen = shadowOf(tab.requireActivity()).nextStartedActivity
        // After going to Funny and back, the intent carries cid 1 and source home_1, those of the
        // category on screen.
        assertEquals("1", fullscreen.getStringExtra("cid"))
        assertEquals("home_1", fullscreen.getStringExtra("source"))
    }
}
