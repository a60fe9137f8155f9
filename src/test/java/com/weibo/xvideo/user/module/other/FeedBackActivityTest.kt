/*
 * Tests the feedback screen. The send button is enabled only with text, and input is capped at 300
 * characters. Sending posts the text to setting/feedback, shows the success toast and finishes the
 * activity. An IME send on an empty box posts nothing and leaves the screen open.
 */
package com.weibo.xvideo.user.module.other

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import com.sina.ssvideo.Starts
import com.weibo.xvideo.user.R
import com.weibo.xvideo.user.UserTests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedBackActivityTest {

    @Before
    fun setUp() = Starts.prepare()

    @Test
    fun sendsFeedbackAndCloses() {
        val activity = Robolectric.buildActivity(FeedBackActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.feedback_input)
        val send = activity.findViewById<ImageView>(R.id.feedback_commit)
        assertFalse(send.isEnabled)
        // more than 300 characters are cut to 300
        input.setText("x".repeat(290) + " The list stutters")
        assertEquals(300, input.text.length)
        assertTrue(send.isEnabled)
        send.performClick()
        Starts.runUntil { activity.isFinishing }

        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.feedback_success), UserTests.toast())
        // The posted content is the capped 300-character text, read from the last recorded
        // feedback request.
        assertEquals(input.text.toString(), Starts.server.requests("setting/feedback").last()["content"])
    }

    @Test
    fun emptyFeedbackSentFromTheKeyboardIsRefused() {
        val activity = Robolectric.buildActivity(FeedBackActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.feedback_input)
        // A baseline, since the server's request log is compared before and after the send.
        val posted = Starts.server.requests("setting/feedback").size
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // Half a second of real time, then the main looper is drained, so a send posted on either
        // would have reached the server log.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        // like the disabled send button, the keyboard sends nothing while the box is empty
        assertEquals(posted, Starts.server.requests("setting/feedback").size)
        assertFalse(activity.isFinishing)
    }
}
