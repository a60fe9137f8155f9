/*
 * Drives the comment input popup end to end under Robolectric. A bare activity hosts an InputView,
 * and the test types text, swaps to the emoticon panel, taps the first emoticon of the first page
 * and presses send. The callback given to show captures what was sent, and the test compares that
 * with the typed text followed by the emoticon's text form.
 */
package com.weibo.xvideo.module.view

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.emotion.EmotionRepo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputViewTest {

    @Before
    fun setUp() = Starts.prepare()

    class HostActivity : BaseActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this))
        }
    }

    @Test
    fun emoticonTypedIntoCommentIsSent() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        var sent: String? = null
        // The send callback stores the text and dismisses the popup; the popup itself is reached
        // through Robolectric's record of the latest popup window.
        InputView(activity, limit = 140).show("说点什么", "", { view, text ->
            sent = text
            view.dismiss()
        }, null)
        val root = shadowOf(activity.application).latestPopupWindow.contentView
        val edit = root.findViewById<EditText>(R.id.input_edit)
        edit.setText("好看")
        // With the cursor at the end, the emoticon lands after the typed text, as the final
        // assertion expects.
        edit.setSelection(edit.length())

        // the emoticon button swaps the keyboard for the panel: 20 emoticons a page, one dot a page
        root.findViewById<View>(R.id.input_emotion).performClick()
        val pager = root.findViewById<ViewPager>(R.id.emotion_viewpager)
        Starts.runUntil { pager.childCount > 0 }
        // Ceiling division: 45 emoticons give (45 + 19) / 20 = 3 pages, so 3 indicator dots.
        val pages = (EmotionRepo.getEmotions().size + 19) / 20
        assertEquals(pages, root.findViewById<LinearLayout>(R.id.indicator).childCount)
        val grid = pager.getChildAt(0) as GridView
        grid.performItemClick(null, 0, 0)

        root.findViewById<View>(R.id.input_send).performClick()
        // Built at size 10 only to get its text form, since toString drops the spans.
        val emotion = EmotionRepo.createSpannable(activity, EmotionRepo.getEmotions()[0], 10).toString()
        assertEquals("好看$emotion", sent)
    }
}
