/*
 * Checks that ActionReporter's reports reach the stub server, reading them back from
 * Starts.server.reports() and filtering on the behaviour JSON. One test sends a play report. It
 * then clears the reporter's last report time by reflection and checks that starting an activity
 * sends one start report while a quick stop and restart sends none. The other test sends a comment
 * containing a percent sign and waits for it to arrive intact.
 */
package com.weibo.xvideo.common.report

import android.app.Activity
import android.os.Looper
import com.sina.ssvideo.Starts
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.data.entity.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionReporterTest {

    @Before
    fun setUp() {
        Starts.prepare()
    }

    /**
     * Matches bhv containing the name in quotes, so "play" matches "play" but not "playtime".
     */
    private fun reports(bhv: String) = Starts.server.reports().filter { it["bhv"]?.contains("\"$bhv\"") == true }

    @Test
    fun playReportReachesTheServerAndTheAppsStartReportGoesOnceIn30Seconds() {
        val status = JsonUtil.fromJson("""{"lid":5001,"sid":"s5001","type":1}""", Status::class.java)
        // Counted first, since the server keeps reports from earlier in the run.
        val plays = reports("play").size
        ActionReporter.reportPlay(status, 12, 57, "mp4")
        Starts.runUntil { reports("play").size > plays }
        val play = reports("play").last()
        assertTrue(play["item"]!!.contains("5001"))
        // The second argument, 12, must appear as playtime in the bhv JSON.
        assertTrue(play["bhv"]!!.contains("\"playtime\":12"))

        // the app's first started activity sends the start report; coming back within 30 s sends none
        ActionReporter::class.java.getDeclaredField("lastReportTime").apply { isAccessible = true }.setLong(null, 0L)
        val starts = reports("start").size
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        Starts.runUntil { reports("start").size > starts }
        // Back well within 30 s, so no second start report is expected.
        screen.pause().stop().start()
        // give a second request time to arrive
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertEquals(starts + 1, reports("start").size)
    }

    @Test
    fun aCommentReportWithAPercentSignReachesTheServer() {
        val status = JsonUtil.fromJson("""{"lid":5001,"sid":"s5001","type":1}""", Status::class.java)
        // The percent sign must survive encoding; the check looks for the exact text inside bhv.
        ActionReporter.reportComment(status, "100% agree")
        Starts.runUntil { reports("comment").any { it["bhv"]!!.contains("100% agree") } }
        assertTrue(reports("comment").any { it["bhv"]!!.contains("100% agree") })
    }
}
