/*
 * Checks that ToastUtil.showText puts its text in a custom-view toast with short duration, and
 * that an empty string adds no toast.
 */
package com.weibo.cd.base.view.toast

import android.widget.TextView
import android.widget.Toast
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class ToastUtilTest {

    @Test
    fun showsTextInStyledToast() {
        ToastUtil.showText("已复制")

        val toast = ShadowToast.getLatestToast()
        // The text sits in the custom layout's toast_text view.
        assertEquals("已复制", toast.view!!.findViewById<TextView>(R.id.toast_text).text.toString())
        assertEquals(Toast.LENGTH_SHORT, toast.duration)

        // empty text shows nothing
        ToastUtil.showText("")
        // The count covers the whole test, so 1 means only the first call produced a toast.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
