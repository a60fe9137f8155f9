/*
 * Exercises the story tab fragment from the /story/main route, hosted in a bare activity, against
 * the test server's story list (cid 2). setUp fetches that list itself, registers every story's
 * video with the media player shadow, reports Wi-Fi, adds the fragment and waits for the first
 * page. The helpers pager, page and pageView read the current StoryDetailFragment, and nextPage
 * moves on by posting PlayNextVideoEvent. The tests cover paging, tap to pause, cache preloading,
 * likes and comments after a login forced by the first tap, load-more, and a page built from a lid
 * alone.
 */
package com.weibo.xvideo.story.module

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.JsonParser
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.TextureVideoView
import com.weibo.cd.base.view.VerticalViewPager
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.login.LoginActivity
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.module.view.LoginInputItem
import com.weibo.xvideo.story.R
import com.weibo.xvideo.story.data.event.PlayNextVideoEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoryListFragmentTest {

    class HostActivity : BaseActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The container gets its own id, content + 1, which both the transaction in setUp and
            // the one in aPageFromALidAloneLoadsItsStory target.
            setContentView(FrameLayout(this).apply { id = android.R.id.content + 1 })
        }
    }

    private lateinit var host: HostActivity
    private lateinit var fragment: Fragment
    private lateinit var stories: List<Status>

    @Before
    fun setUp() {
        Starts.prepare()
        // Every test starts logged out, so the first like or comment tap leads to the login
        // screen.
        LoginManager.logout()
        // the story tab's videos, as status/list gives them (cid 2); each is playable by the media player
        val body = URL(Starts.server.baseUrl() + "v1/status/list?cid=2&cursor=-1&count=50").readText()
        stories = JsonParser.parseString(body).asJsonObject["data"].asJsonObject["statuses"].asJsonArray
                .map { JsonUtil.fromJson(it.toString(), Status::class.java) }
        stories.forEach {
            // Keyed by the cache proxy URL of each HD video, each 30000 ms long with no
            // preparation delay; an entry under any other URL would not match.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoCacheManager.getProxyUrl(it.video!!.videoHdUrl)),
                    ShadowMediaPlayer.MediaInfo(30000, 0))
        }
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val cm = host.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // as the main screen asks for the story tab
        fragment = ARouter.getInstance().build("/story/main").withBoolean("support_fast_comment", false).navigation() as Fragment
        host.supportFragmentManager.beginTransaction().add(android.R.id.content + 1, fragment).commitNow()
        // Elvis binds tighter than >, so a missing adapter counts as 0 pages; the wait ends once a
        // page exists and its view is created.
        Starts.runUntil { pager().adapter?.count ?: 0 > 0 && page()?.view != null }
    }

    private fun pager() = fragment.requireView().findViewById<VerticalViewPager>(R.id.video_pager)

    /**
     * Null while the adapter is absent or empty, otherwise the fragment at the pager's current
     * index.
     */
    private fun page(): StoryDetailFragment? = (pager().adapter as StoryListAdapter?)?.let {
        if (it.count == 0) null else it.getFragment(pager().currentItem)
    }

    private fun <V : View> pageView(id: Int): V = page()!!.requireView().findViewById(id)

    /**
     * Waits for the index to rise by exactly one and for the new page's view, so calls can be
     * chained as in loadsMoreNearTheEnd.
     */
    private fun nextPage() {
        val index = pager().currentItem
        EventBusHelper.postEvent(PlayNextVideoEvent("1023"))
        Starts.runUntil { pager().currentItem == index + 1 && page()?.view != null }
    }

    private fun login() {
        // Consumes the activity the preceding tap started; the assertion fails if that tap did not
        // lead to LoginActivity.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        val phone = "13800002222"
        login.findViewById<LoginInputItem>(com.weibo.xvideo.base.R.id.login_phone).editText!!.setText(phone)
        (login.findViewById<LoginInputItem>(com.weibo.xvideo.base.R.id.login_sms).rightView as TextView).performClick()
        Starts.runUntil { Starts.server.lastCaptcha(phone) != null }
        login.findViewById<LoginInputItem>(com.weibo.xvideo.base.R.id.login_sms).editText!!.setText(Starts.server.lastCaptcha(phone))
        login.findViewById<ImageView>(com.weibo.xvideo.base.R.id.login_btn).performClick()
        Starts.runUntil { LoginManager.isLoggedIn() }
    }

    @Test
    fun showsTheFirstStoryThenTheNextPage() {
        assertEquals(stories[0].lid, page()!!.getStatus()!!.lid)
        assertEquals("@" + stories[0].user.nickname, pageView<TextView>(R.id.author_name).text.toString())
        // no fast-reply box on the main screen's tab
        assertEquals(View.GONE, pageView<View>(R.id.fast_reply).visibility)
        nextPage()
        assertEquals(stories[1].lid, page()!!.getStatus()!!.lid)
        assertEquals("@" + stories[1].user.nickname, pageView<TextView>(R.id.author_name).text.toString())
    }

    @Test
    fun tapPausesAndPlays() {
        val video = pageView<TextureVideoView>(R.id.video)
        // what the window compositor does once the view is on screen; then the pager settles (250 ms)
        video.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1920)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        Starts.runUntil { video.isPlaying }
        assertTrue(video.isPlaying)
        video.performClick()
        Starts.runUntil { !video.isPlaying }
        assertFalse(video.isPlaying)
        assertEquals(View.VISIBLE, pageView<View>(R.id.play).visibility)
        Thread.sleep(600) // past the click throttle
        video.performClick()
        Starts.runUntil { video.isPlaying }
        assertTrue(video.isPlaying)
    }

    @Test
    fun aStoryPlayedFromTheCachePreloadsTheNext() {
        Starts.grantPermissions()
        // storage with room for the preloader (it wants 1 MB free)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // ShadowStatFs counts in 4096-byte blocks, so 1000 available blocks give 4096000 bytes,
        // above the 1 MB the preloader needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        val (second, third) = stories[1].video!!.videoHdUrl to stories[2].video!!.videoHdUrl
        // what the media player reads through the cache proxy is kept whole; from then on it is a file
        val bytes = URL(VideoCacheManager.getProxyUrl(second)).readBytes()
        assertArrayEquals(bytes, File(VideoCacheManager.getCachePath(second)).readBytes())
        assertEquals(Uri.fromFile(File(VideoCacheManager.getCachePath(second))).toString(), VideoCacheManager.getProxyUrl(second))
        // Registered again because, once the second video is cached, its proxy URL is a file URI
        // and the earlier entry no longer matches.
        stories.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoCacheManager.getProxyUrl(it.video!!.videoHdUrl)),
                ShadowMediaPlayer.MediaInfo(30000, 0)) }
        // a part of the third left from before: its preload resumes with a range
        File(VideoCacheManager.getCachePath(third) + ".pre").writeBytes(URL(third).readBytes().copyOf(1000))
        // Moves from the first story to the second, which plays from the cache and is expected to
        // start the third's preload.
        nextPage()
        Starts.runUntil { VideoCacheManager.isCached(third) }
        // The finished file must match the full download byte for byte, which fails if the resumed
        // part were misplaced or repeated.
        assertArrayEquals(URL(third).readBytes(), File(VideoCacheManager.getCachePath(third)).readBytes())
    }

    private fun serverLikes(): Int {
        // Asks for a single status, taken to be stories[0], the one liked.
        val body = URL(Starts.server.baseUrl() + "v1/status/list?cid=2&cursor=-1&count=1").readText()
        return JsonParser.parseString(body).asJsonObject["data"].asJsonObject["statuses"].asJsonArray[0].asJsonObject["like_count"].asInt
    }

    @Test
    fun likeAfterLoginCountsOnce() {
        val like = pageView<TextView>(R.id.like)
        val before = stories[0].likeCount
        like.performClick()
        login()
        // the login screen only logs in; the tap is made again
        Thread.sleep(600)
        like.performClick()
        assertTrue(like.isSelected)
        assertEquals((before + 1).toString(), like.text.toString())
        // the server keeps it
        Starts.runUntil { serverLikes() == before + 1 }
        assertEquals(before + 1, serverLikes())
        assertTrue(like.isSelected)
    }

    @Test
    fun postsAndDeletesACommentInThePanel() {
        LoginManager.logout()
        pageView<View>(R.id.comment_icon).performClick()
        Starts.runUntil { shadowOf(host.application).latestPopupWindow != null }
        val panel = shadowOf(host.application).latestPopupWindow.contentView
        val list = panel.findViewById<RecyclerView>(R.id.recycler_view)
        // the comments the story has (other tests may have written some) are loaded first
        Starts.runUntil { panel.findViewById<ErrorView>(R.id.error_view).state != ErrorView.STATE_LOADING }
        // Comments already there are counted, so the new one is checked as a difference.
        val before = list.adapter!!.itemCount
        panel.findViewById<View>(R.id.reply_edit).performClick()
        login()
        Thread.sleep(600)
        panel.findViewById<View>(R.id.reply_edit).performClick()
        // The input popup replaces the panel as the latest popup window, and waiting for that
        // change is how the test knows it opened.
        Starts.runUntil { shadowOf(host.application).latestPopupWindow.contentView != panel }
        val input = shadowOf(host.application).latestPopupWindow.contentView
        input.findViewById<TextView>(com.weibo.xvideo.base.R.id.input_edit).text = "a story comment"
        input.findViewById<View>(com.weibo.xvideo.base.R.id.input_send).performClick()
        Starts.runUntil { list.adapter!!.itemCount == before + 1 }
        assertEquals(before + 1, list.adapter!!.itemCount)
        // Without a measure and layout pass the RecyclerView has no child views; measure(0, 0)
        // passes unspecified specs, and layout gives it 1080 by 1200.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1200)
        // The new comment is taken to be the first row; its toString becomes the failure message
        // if the long press is not handled.
        val row = list.getChildAt(0)
        assertTrue(row.toString(), row.performLongClick())
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(com.weibo.cd.base.R.id.dialog_right_button).performClick()
        Starts.runUntil { list.adapter!!.itemCount == before }
        assertEquals(before, list.adapter!!.itemCount)
    }

    @Test
    fun loadsMoreNearTheEnd() {
        assertEquals(10, pager().adapter!!.count)
        // Starting from index 0, seven nextPage calls reach index 7 of the first 10, where the
        // next page is expected to be requested.
        while (pager().currentItem < 7) nextPage()
        // Ends when every story of the 50-count list fetched in setUp is in the adapter.
        Starts.runUntil { pager().adapter!!.count == stories.size }
        assertEquals(stories.size, pager().adapter!!.count)
    }

    @Test
    fun aPageFromALidAloneLoadsItsStory() {
        // The page gets only KEY_LID and no Status, so it must load the story itself; it replaces
        // the list fragment in the same container.
        val page = StoryDetailFragment().apply { arguments = Bundle().apply { putLong(StoryDetailFragment.KEY_LID, stories[2].lid) } }
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content + 1, page).commitNow()
        Starts.runUntil { page.getStatus() != null }
        assertEquals(stories[2].lid, page.getStatus()!!.lid)
        assertEquals("@" + stories[2].user.nickname, page.requireView().findViewById<TextView>(R.id.author_name).text.toString())
    }
}
