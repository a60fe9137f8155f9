/*
 * Plays videos from the stub API server through VideoPlayer inside a bare BaseActivity, moving
 * time forward by idling the main looper. status() fetches a status from the server's detail
 * endpoint and gives the media player shadow its proxied HD URL with a length. play() sets a
 * receiver group and attaches the data source to the activity's content. Tests cover the pause
 * button and the watch history written after some seconds, resuming saved progress, and the error
 * cover that holds playback on mobile data until retry.
 */
package com.weibo.xvideo.common.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.gson.JsonParser
import com.kk.taurus.playerbase.receiver.ReceiverGroup
import com.sina.ssvideo.Starts
import com.weibo.xvideo.module.video.receiver.ReceiverGroupHelper
import com.sina.ssvideo.stub.ApiServer
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.db.DatabaseCreator
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.video.PlayModeHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.cover.ErrorCover
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.module.video.receiver.VideoProgressReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class VideoPlayerTest {

    /**
     * A BaseActivity whose whole content is one FrameLayout, the container the player attaches to.
     */
    class PlayActivity : BaseActivity() {
        val content by lazy { FrameLayout(this) }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(content)
        }
    }

    private lateinit var server: ApiServer
    private lateinit var activity: PlayActivity
    private lateinit var player: VideoPlayer

    @Before
    fun setUp() {
        Starts.prepare()
        server = Starts.server
        activity = Robolectric.buildActivity(PlayActivity::class.java).setup().get()
        player = VideoPlayer()
    }

    // the status as the server's status/detail gives it; its video is one of the server's files
    // (each test plays its own: the progress and history managers live as long as the process)
    private fun status(lid: Long): Status {
        // Asks for lid with sid "s" plus the lid, type 1 and cid 1.
        val body = URL(server.baseUrl() + "v1/status/detail?lid=$lid&sid=s$lid&type=1&cid=1").readText()
        // Takes the data.status object and re-serialises it so JsonUtil can map it to Status.
        val json = JsonParser.parseString(body).asJsonObject["data"].asJsonObject["status"].toString()
        val status = JsonUtil.fromJson(json, Status::class.java)
        // The shadow is keyed by the URL the player opens, which is the cache proxy URL of the HD
        // video, not the server's. MediaInfo(60000, 100) makes a 60-second video that prepares in
        // 100 ms. videoHdUrl must be non-null.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoCacheManager.getProxyUrl(status.video!!.videoHdUrl)),
                ShadowMediaPlayer.MediaInfo(60000, 100))
        return status
    }

    @After
    fun tearDown() {
        player.release()
    }

    /**
     * Builds a new group on every call; the resume test relies on this to play the same video in a
     * second group.
     */
    private fun group(context: Context) = ReceiverGroupHelper.createSimpleGroup(context, "1030")

    /**
     * Robolectric's paused main looper runs tasks only as its clock advances: idle() moves 200 ms
     * and idle(7) moves 7.2 s, so player timers fire in test time.
     */
    private fun idle(seconds: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200 + seconds * 1000))
    }

    private fun play(group: ReceiverGroup, status: Status) {
        player.setReceiverGroup(group)
        // Attached after the group is set; the 200 ms idle then covers the 100 ms preparation
        // before callers read the state.
        player.attachContainer(activity.content, VideoDataSource(status))
        idle()
    }

    /**
     * Runs the query on a separate thread and waits for the result, keeping database access off
     * the main thread.
     */
    private fun historyLids() = Executors.newSingleThreadExecutor().submit<List<Long>> {
        DatabaseCreator.getDatabase(activity).getHistoryDao().queryAll().map { it.lid }
    }.get()

    @Test
    fun controllerPausesAndResumesThenHistoryIsRecordedAfterEightSeconds() {
        play(group(activity), status(5002))
        // The test takes 3 as playing: the first click below moves it to 4, and the second click
        // moves it back to 3.
        assertEquals(3, player.state)
        // the controller's centre button pauses a playing video and resumes a paused one
        val pause = activity.content.findViewById<View>(R.id.pause)
        pause.performClick()
        idle()
        assertEquals(4, player.state)
        Thread.sleep(600) // past the button's click throttle
        pause.performClick()
        idle()
        assertEquals(3, player.state)

        // 7.2 s more is short of eight seconds, so there is no history row yet.
        idle(7)
        assertTrue(5002L !in historyLids())
        // 2.2 s more, 9.4 s in all; the row may land after the looper has run, so the loop checks
        // up to 50 times, 100 ms apart.
        idle(2)
        var lids = historyLids()
        for (i in 0 until 50) {
            if (5002L in lids) break
            Thread.sleep(100)
            lids = historyLids()
        }
        assertTrue(5002L in lids)
    }

    @Test
    fun progressIsResumedForTheSameVideo() {
        val status = status(5001)
        play(group(activity), status)
        // About 10.2 s of play before stop, so at least 9000 ms should have been saved.
        idle(10)
        player.stop()
        // Saved time is looked up by lid and outlives the player, which is why each test plays a
        // different lid.
        val watched = VideoProgressReceiver.getWatchedTime(5001)
        assertTrue(watched >= 9000)

        // the same video again, in a new group: it goes on from where it was left
        play(group(activity), status)
        assertEquals(3, player.state)
        idle(1)
        val seekBar = activity.content.findViewById<SeekBar>(R.id.seek_bar)
        // Compared directly with the saved milliseconds: the bar must start at or past the saved
        // time.
        assertTrue("${seekBar.progress} < $watched", seekBar.progress >= watched)
    }

    @Test
    fun errorCoverHoldsTheVideoOnMobileDataUntilTheUserGoesOn() {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected mobile network, so network video has to ask before playing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // Starts in normal mode; pressing retry is expected to switch it to loop mode.
        PlayModeHelper.setCurrentMode(PlayModeHelper.modeNormal)
        val group = group(activity)
        // as the detail and fullscreen pages do: network video asks before using mobile data
        group.groupValue.putBoolean("network_resource", true)
        play(group, status(5003))
        val info = activity.content.findViewById<TextView>(R.id.error_info)
        // info.parent.parent is the root of the error cover, shown while playback is held.
        assertEquals(View.VISIBLE, (info.parent.parent as View).visibility)
        assertEquals(activity.getString(R.string.video_wifi_error), info.text.toString())
        assertTrue(player.state != 3)

        // Retry means the user accepts mobile data: playback starts and the cover hides.
        activity.content.findViewById<View>(R.id.retry).performClick()
        idle()
        assertEquals(3, player.state)
        assertEquals(View.GONE, (info.parent.parent as View).visibility)
        assertEquals(PlayModeHelper.modeLoop, PlayModeHelper.currentMode)
    }
}
