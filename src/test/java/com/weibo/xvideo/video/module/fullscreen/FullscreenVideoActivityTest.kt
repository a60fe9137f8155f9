/*
 * Launches the fullscreen video activity under Robolectric and checks how it plays a status. Each
 * test reads status 5002 from the test server, registers its HD video with the media player
 * shadow, puts a player into ContinuePlayHelper and builds the activity with the status and cid 1
 * as extras. The first test seeds that player with the same status and checks landscape, a filled
 * container and finishing on back; the second seeds an empty player and expects the activity to
 * give it the status.
 */
package com.weibo.xvideo.video.module.fullscreen

import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.FrameLayout
import com.google.gson.JsonParser
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.common.player.VideoPlayer
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.video.ContinuePlayHelper
import com.weibo.xvideo.module.video.VideoDataSource
import com.weibo.xvideo.module.video.manager.VideoCacheManager
import com.weibo.xvideo.video.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.URL

/** The fullscreen page (/video/fullscreen): landscape, plays the status, leaves on back. */
@RunWith(RobolectricTestRunner::class)
class FullscreenVideoActivityTest {

    @Before
    fun setUp() = Starts.prepare()

    private fun status(): Status {
        // The data.status object of the detail response is turned into a Status; lid 5002 in the
        // query is the lid the second test later expects on the player.
        val body = URL(Starts.server.baseUrl() + "v1/status/detail?lid=5002&sid=s5002&type=1&cid=1").readText()
        val status = JsonUtil.fromJson(JsonParser.parseString(body).asJsonObject["data"].asJsonObject["status"].toString(), Status::class.java)
        // The shadow media player plays only data sources registered through addMediaInfo, so the
        // HD URL is registered in the form getProxyUrl gives; the clip lasts 60000 ms and prepares
        // after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoCacheManager.getProxyUrl(status.video!!.videoHdUrl)),
                ShadowMediaPlayer.MediaInfo(60000, 100))
        return status
    }

    private fun open(status: Status) = Robolectric.buildActivity(FullscreenVideoActivity::class.java,
            Intent(BaseApplication.instance, FullscreenVideoActivity::class.java)
                    .putExtra("status", status).putExtra("cid", "1")).setup().get()

    @Test
    fun opensInLandscapePlaysAndExitsOnBack() {
        val status = status()
        // opened from a list, the shared player already plays the status
        ContinuePlayHelper.setPlayer(VideoPlayer().apply { setDataSource(VideoDataSource(status)) })
        val activity = open(status)

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val container = activity.findViewById<FrameLayout>(R.id.layout_container)
        Starts.runUntil { container.childCount > 0 }
        assertTrue(container.childCount > 0)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensAndPlaysWhenTheSharedPlayerHasNoVideoYet() {
        val status = status()
        ContinuePlayHelper.setPlayer(VideoPlayer())
        val activity = open(status)

        val container = activity.findViewById<FrameLayout>(R.id.layout_container)
        Starts.runUntil { container.childCount > 0 }
        // The player started empty, so a VideoDataSource for lid 5002 here must have been set by
        // the activity.
        assertEquals(5002L, (ContinuePlayHelper.getPlayer().getDataSource() as VideoDataSource).status.lid)
    }
}
