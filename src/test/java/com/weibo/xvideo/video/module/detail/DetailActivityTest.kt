/*
 * Runs the video detail screen against the test server. Helpers log in through the app's captcha2
 * and login calls, fetch a status straight from status/detail and register its video with the
 * media player shadow. Other helpers open DetailActivity with lid, sid and type extras, and post
 * or delete comments through the input popup and the long-press dialog. The tests check comment
 * and favorite requests and the counts shown, and the empty state after the last comment goes.
 * They also check what a link-opened page loads and that it hands its player to
 * ContinuePlayHelper, the countdown to the next similar video and its cancel, and that lid 0
 * closes with a toast.
 */
package com.weibo.xvideo.video.module.detail

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.sina.ssvideo.Starts
import com.sina.ssvideo.main.SchemeActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.cd.base.view.ErrorView
import com.weibo.xvideo.common.net.HttpParam
import com.weibo.xvideo.data.entity.Comment
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.manager.ApiService
import com.weibo.xvideo.module.manager.captcha2
import com.weibo.xvideo.module.manager.login
import com.weibo.xvideo.module.video.ContinuePlayHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.module.video.receiver.VideoProgressReceiver
import com.weibo.xvideo.video.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.net.URL

/**
 * The detail page (/video/detail): status/detail, comments posted and deleted after login, favorite toggle; opened by
 * a link, what the load brought (similars, comment pages) and the segments' lifecycle.
 */
@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {

    @Before
    fun setUp() {
        Starts.prepare()
        // Every test starts logged out, and those that post log in first.
        LoginManager.logout()
    }

    private fun logIn() {
        val phone = "13900003333"
        captcha2(phone).subscribe()
        Starts.runUntil { Starts.server.lastCaptcha(phone) != null }
        // The session is saved in the second callback, and the wait then covers the asynchronous
        // call.
        login(phone, Starts.server.lastCaptcha(phone)!!, {}, { LoginManager.saveLogin(it) }, {})
        Starts.runUntil { LoginManager.isLoggedIn() }
    }

    /** The status as the server gives it; its video is registered with the media player shadow, with no saved progress. */
    private fun serverStatus(lid: Long, duration: Int = 60000): Status {
        // The sid, s followed by the lid, matches what open puts in the intent.
        val body = URL(Starts.server.baseUrl() + "v1/status/detail?lid=$lid&sid=s$lid&type=1&cid=1").readText()
        val json = JsonParser.parseString(body).asJsonObject["data"].asJsonObject["status"].toString()
        val status = JsonUtil.fromJson(json, Status::class.java)
        // Registered under the HD video's proxy URL with the given duration and a 100 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoCacheManager.getProxyUrl(status.video!!.videoHdUrl)),
                ShadowMediaPlayer.MediaInfo(duration, 100))
        VideoProgressReceiver.removeProgressState(lid)
        return status
    }

    private fun open(lid: Long): DetailActivity {
        val intent = Intent(BaseApplication.instance, DetailActivity::class.java)
                .putExtra("lid", lid).putExtra("sid", "s$lid").putExtra("type", 1)
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun comments(activity: DetailActivity) =
            activity.findViewById<RecyclerView>(R.id.video_comment_recycler).adapter as BaseRecyclerCommonAdapter<Comment>

    private fun postComment(activity: DetailActivity, text: String) {
        activity.findViewById<TextView>(R.id.video_input).performClick()
        val input = shadowOf(BaseApplication.instance).latestPopupWindow.contentView
        input.findViewById<EditText>(R.id.input_edit).setText(text)
        input.findViewById<View>(R.id.input_send).performClick()
        // Ends once the first comment in the adapter carries the text, so new comments are
        // expected at the top.
        Starts.runUntil { comments(activity).data.firstOrNull()?.text == text }
    }

    /** A long press on the first comment, the own one, asks; OK deletes it. */
    private fun deleteFirstComment(activity: DetailActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.video_comment_recycler)
        val cid = comments(activity).data.first().cid
        // Adapter positions count header rows first, so the first comment sits at headerCount; the
        // wait lasts until that row has a view holder to long-press.
        Starts.runUntil { list.findViewHolderForAdapterPosition(comments(activity).headerCount) != null }
        list.findViewHolderForAdapterPosition(comments(activity).headerCount)!!.itemView.performLongClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_right_button).performClick()
        // Waits on the deleted comment's cid rather than on the list size.
        Starts.runUntil { comments(activity).data.none { it.cid == cid } }
    }

    @Test
    fun detailLoadsThenACommentIsPostedAndDeletedAndFavoriteToggles() {
        logIn()
        val status = serverStatus(5001)
        val activity = open(5001)
        val title = activity.findViewById<TextView>(R.id.video_title)
        Starts.runUntil { title.text.toString() == status.title }
        assertEquals(status.title, title.text.toString())

        // post: the bottom bar's input opens the comment input, send posts it
        postComment(activity, "Lovely light")
        val posted = comments(activity).data.first()
        assertEquals("Lovely light", posted.text)
        assertEquals("Lovely light", Starts.server.requests("comment/create").last()["comment"])
        val commentTitle = activity.findViewById<TextView>(R.id.video_comment_title)
        // serverStatus is called again only to read the server's current comment count for the
        // expected title.
        assertEquals(activity.getString(R.string.comment_title, serverStatus(5001).commentCount.toString()), commentTitle.text.toString())

        // delete: a long press on the own comment asks, OK deletes
        deleteFirstComment(activity)
        assertFalse(comments(activity).data.any { it.cid == posted.cid })
        // The destroy request carried the deleted comment's cid as a string.
        assertEquals(posted.cid.toString(), Starts.server.requests("comment/destroy").last()["cid"])
        // the title, the bottom bar and the server agree
        val count = serverStatus(5001).commentCount.toString()
        assertEquals(activity.getString(R.string.comment_title, count), commentTitle.text.toString())
        assertEquals(count, activity.findViewById<TextView>(R.id.video_comment_count).text.toString())

        // favorite on, then off
        val favorite = activity.findViewById<TextView>(R.id.video_favorite)
        favorite.performClick()
        Starts.runUntil { Starts.server.requests("favorite/create").isNotEmpty() }
        assertTrue(favorite.isSelected)
        // the answer is handled and the click throttle (500 ms) has passed
        val later = System.currentTimeMillis() + 1000
        Starts.runUntil { System.currentTimeMillis() > later }
        favorite.performClick()
        Starts.runUntil { Starts.server.requests("favorite/destroy").isNotEmpty() }
        assertFalse(favorite.isSelected)
    }

    @Test
    fun deletingTheOnlyCommentShowsTheEmptyState() {
        logIn()
        val status = serverStatus(5004)
        val activity = open(5004)
        val title = activity.findViewById<TextView>(R.id.video_title)
        Starts.runUntil { title.text.toString() == status.title }
        postComment(activity, "First one here")
        val empty = activity.findViewById<ErrorView>(R.id.video_error_view)
        // With a comment present, the empty-state view is hidden.
        assertEquals(ErrorView.STATE_HIDE, empty.state)

        deleteFirstComment(activity)
        Starts.runUntil { empty.state == ErrorView.STATE_EMPTY }
        assertEquals(ErrorView.STATE_EMPTY, empty.state)
    }

    @Test
    fun aDetailOpenedByALinkKeepsWhatItLoadedAndHandsItsPlayerOnWhenShown() {
        logIn()
        val status = serverStatus(5003)
        // Tops the server's comments up to 22, for example 2 existing plus 20 added, so two pages
        // are needed; with 22 or more, repeat adds none.
        repeat(22 - status.commentCount) {
            ApiService.api.addComment(HttpParam.create("sid" to status.sid, "lid" to "5003", "comment" to "c$it",
                    "reply" to "0", "type" to status.type)).blockingFirst()
        }
        // Clears the shared holder, so playing() later reports only what this page handed over.
        ContinuePlayHelper.setPlayer(null)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("ssvideo://status?lid=5003&sid=${status.sid}&type=${status.type}"))
        // SchemeActivity is only created, and the DetailActivity it starts is taken from the
        // application's started activities on the next line.
        Robolectric.buildActivity(SchemeActivity::class.java, link).create()
        val activity = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(BaseApplication.instance).nextStartedActivity).setup().get()
        Starts.runUntil { comments(activity).data.isNotEmpty() }

        // six similar videos: three shown, the rest behind "more"
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.video_recommend_container).childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.video_recommend_more).visibility)
        // the first page of 20 comments, then the next page at the end of the list
        assertEquals(20, comments(activity).data.size)
        // Scrolling to the last item, the load-more row, requests the second page of 2 comments.
        activity.findViewById<RecyclerView>(R.id.video_comment_recycler).scrollToPosition(comments(activity).itemCount - 1)
        Starts.runUntil { comments(activity).data.size == 22 }
        assertEquals(22, comments(activity).data.size)

        // shown, the page hands the player of its video to the shared holder (fullscreen plays on from it)
        assertEquals(5003L, playing())
    }

    /**
     * The lid of the status behind the shared player's data source, or null when that source is
     * not a VideoDataSource.
     */
    private fun playing() = (ContinuePlayHelper.getPlayer().getDataSource() as? VideoDataSource)?.status?.lid

    @Test
    fun aFinishedVideoPlaysTheNextSimilarWhenTheCountdownEndsButNotWhenItIsCancelled() {
        // on Wi-Fi, so the player does not stop at the mobile-data prompt
        val cm = BaseApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // animation frames only as the clock is run, so the countdown takes its 4 s
        ShadowChoreographer.setPaused(true)
        // Each video lasts 2000 ms, so each plays through quickly; similars holds 5002, 5003 and
        // 5004 in that order.
        val similars = (5002L..5004L).map { serverStatus(it, 2000) }
        serverStatus(5001, 2000)
        ContinuePlayHelper.setPlayer(null)
        val activity = open(5001)
        // the player's covers come once the detail has loaded
        val next = { activity.findViewById<TextView>(R.id.next_name) }
        // Waits for 5001 on the shared player in state 6; the next_name cover then names the first
        // similar.
        Starts.runUntil { playing() == 5001L && ContinuePlayHelper.getPlayer().state == 6 }
        assertEquals(similars[0].title, next().text.toString())

        // the 4 s countdown ends: the next similar plays
        Starts.runUntil { playing() == 5002L && ContinuePlayHelper.getPlayer().state == 3 }
        assertEquals(5002L, playing())
        assertEquals(3, ContinuePlayHelper.getPlayer().state)

        // it ends too; its countdown is cancelled, and the player stays on it past the countdown
        Starts.runUntil { ContinuePlayHelper.getPlayer().state == 6 }
        assertEquals(similars[1].title, next().text.toString())
        activity.findViewById<View>(R.id.cancel).performClick()
        // This is Robolectric's SystemClock, so 6000 ms of scheduler time must pass, beyond the 4
        // s countdown.
        val later = SystemClock.uptimeMillis() + 6000
        Starts.runUntil { SystemClock.uptimeMillis() > later }
        assertEquals(5002L, playing())
        assertEquals(6, ContinuePlayHelper.getPlayer().state)
    }

    @Test
    fun aLidOfZeroClosesWithAToast() {
        // A lid of 0 finishes the activity during setup and shows the video_not_exist text in a
        // toast.
        val activity = open(0)
        assertTrue(activity.isFinishing)
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString()
        assertEquals(activity.getString(R.string.video_not_exist), toast)
    }
}
