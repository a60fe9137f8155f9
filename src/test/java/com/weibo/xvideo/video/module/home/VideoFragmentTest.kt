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

    class Host : BaseActivity() {
        val content by lazy { FrameLayout(this).apply { id = View.generateViewId() } }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(content)
        }
    }

    private lateinit var tab: Fragment

    @Before
    fun setUp() {
        Starts.prepare()
        ConfigManager.requestConfig()
        Starts.runUntil { ConfigManager.categories.isNotEmpty() }
    }

    private fun openTab() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        tab = ARouter.getInstance().build("/video/main").navigation() as Fragment
        host.supportFragmentManager.beginTransaction().add(host.content.id, tab).commitNow()
    }

    /** The first category's list, once the pager has made it. */
    private fun list() = tab.childFragmentManager.fragments.firstOrNull() as VideoListFragment?

    private fun shown(): List<Long> {
        val adapter = list()?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter
        return (adapter as? BaseRecyclerCommonAdapter<*>)?.data.orEmpty().filterIsInstance<Status>().map { it.lid }
    }

    private fun errorState() = list()?.view?.findViewById<ErrorView>(R.id.error_view)?.state

    @Test
    fun showsTheCategoriesAndTheServersPagesOfTheFirstOne() {
        openTab()
        Starts.runUntil { shown().size == 10 }

        assertEquals(4, tab.requireView().findViewById<ViewPager>(R.id.pager).adapter!!.count)
        assertEquals((5001L..5010L).toList(), shown())
        assertEquals("1", Starts.server.requests("status/list").last()["cid"])

        list()!!.onLoadMore()
        Starts.runUntil { shown().size == 12 }
        assertEquals((5001L..5012L).toList(), shown())
    }

    @Test
    fun withTheServerDownTheListShowsTheErrorViewAndRetryLoadsIt() {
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
    fun onWifiTheFirstRowPlaysOnTheSharedPlayerAndTheNextFollows() {
        val cm = BaseApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        for (lid in 5001L..5012L) {
            // other tests' saved progress would resume these 2 s videos past their end
            VideoProgressReceiver.removeProgressState(lid)
            val body = URL(Starts.server.baseUrl() + "v1/status/detail?lid=$lid&sid=s$lid&type=1&cid=1").readText()
            val video = JsonParser.parseString(body).asJsonObject["data"].asJsonObject["status"].asJsonObject["video"]
            val url = JsonUtil.fromJson(video.toString(), Video::class.java).videoHdUrl
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoCacheManager.getProxyUrl(url)), ShadowMediaPlayer.MediaInfo(2000, 100))
        }
        openTab()

        Starts.runUntil { playing() == 5001L && ContinuePlayHelper.getPlayer().state == 3 }
        assertEquals(5001L, playing())
        assertEquals(3, ContinuePlayHelper.getPlayer().state)

        // the 2 s video completes: a similar video is put in after it, and the list plays that next row
        Starts.runUntil { playing() != 5001L && ContinuePlayHelper.getPlayer().state == 3 }
        assertEquals(shown()[1], playing())
        assertEquals(11, shown().size)
    }

    private fun playing() = (ContinuePlayHelper.getPlayer().getDataSource() as? VideoDataSource)?.status?.lid
}
