package com.weibo.xvideo.common.report

import android.os.Looper
import com.sina.ssvideo.Starts
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.data.entity.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionReporterTest {

    @Before
    fun setUp() {
        Starts.prepare()
    }

    private fun reports(bhv: String) = Starts.server.reports().filter { it["bhv"]?.contains("\"$bhv\"") == true }

    @Test
    fun playReportReachesTheServerAndStartGoesOnceIn30Seconds() {
        val status = JsonUtil.fromJson("""{"lid":5001,"sid":"s5001","type":1}""", Status::class.java)
        val plays = reports("play").size
        ActionReporter.reportPlay(status, 12, 57, "mp4")
        Starts.runUntil { reports("play").size > plays }
        val play = reports("play").last()
        assertTrue(play["item"]!!.contains("5001"))
        assertTrue(play["bhv"]!!.contains("\"playtime\":12"))

        val starts = reports("start").size
        ActionReporter.reportStart()
        ActionReporter.reportStart()
        Starts.runUntil { reports("start").size > starts }
        // the second call within 30 s sends nothing: give a second request time to arrive
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertEquals(starts + 1, reports("start").size)
    }
}
