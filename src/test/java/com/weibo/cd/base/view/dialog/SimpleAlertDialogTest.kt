/*
 * Builds a SimpleAlertDialog with a title, a message and two buttons on a plain activity, and
 * shows it. It then checks the texts, the divider between the buttons, and whether each button's
 * click leaves the dialog open.
 */
package com.weibo.cd.base.view.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class SimpleAlertDialogTest {

    @Test
    fun messageWithTwoButtons() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var clicked = -1
        val dialog = SimpleAlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage("清除全部缓存？")
            .setLeftButton("取消", null)
            .setRightButton("清除") { _, which -> clicked = which }
            .create()
        dialog.show()

        assertEquals("提示", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("清除全部缓存？", dialog.findViewById<TextView>(R.id.dialog_text).text.toString())
        val left = dialog.findViewById<TextView>(R.id.dialog_left_button)
        val right = dialog.findViewById<TextView>(R.id.dialog_right_button)
        // With both buttons set, the divider between them is shown.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialog_button_divider).visibility)

        // a button with its own listener leaves dismissing to it
        right.performClick()
        assertEquals(1, clicked)
        assertTrue(dialog.isShowing)

        // a button without a listener just closes the dialog
        left.performClick()
        assertFalse(dialog.isShowing)
    }
}
