/*
 * Opens InviteActivity for a new user and checks four things: the six-character invitation code
 * loads, the tips list has one header plus three rule rows, the copy button puts the code on the
 * clipboard with a toast, and the WeChat share stops with a not-installed toast.
 * ShareImageHelper.isImageCached then shows that no share image was made for the code.
 */
package com.weibo.xvideo.finance.module.invite

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.finance.Finances
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.module.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteActivityTest {

    @Before
    fun setUp() {
        Starts.prepare()
        LoginManager.logout()
    }

    @Test
    fun showsTheCodeCopiesItAndSharingReportsTheMissingApp() {
        Finances.login("13800002201")
        val activity = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        val code = activity.findViewById<TextView>(R.id.invite_code)
        // The code is filled in after the server answers; empty text means it has not loaded yet.
        Starts.runUntil { code.text.isNotEmpty() }
        assertEquals(6, code.text.length)
        // the reward rules of the seed, one row each under the tips header
        assertEquals(1 + 3, activity.findViewById<RecyclerViewEx>(R.id.recycler_view).adapter!!.itemCount)

        // Copying is synchronous: the clipboard and the toast are read right after the click, with
        // no wait.
        activity.findViewById<View>(R.id.copy_iv).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.invite_copy_success), Finances.toast())

        // no WeChat on this device: the share stops before the image is made
        activity.findViewById<View>(R.id.wx).performClick()
        assertEquals(activity.getString(R.string.invite_not_install_app), Finances.toast())
        assertTrue(!ShareImageHelper.isImageCached(code.text.toString()))
    }
}
