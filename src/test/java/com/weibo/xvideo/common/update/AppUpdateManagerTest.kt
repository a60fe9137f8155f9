/*
 * Drives AppUpdateManager.instance.checkForUpdate against the Starts server twice, first with no
 * update set and then with version 9.9.9. The first check, passed false, ends in the "latest"
 * toast. The second, passed true, opens the update dialog, and confirming it starts
 * PermissionActivity. The HostActivity gives the toast and the dialog a screen to attach to.
 */
package com.weibo.xvideo.common.update

import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.R
import com.weibo.xvideo.common.install.PermissionActivity
import com.weibo.xvideo.user.UserTests
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    class HostActivity : BaseActivity()

    @Before
    fun setUp() = Starts.prepare()

    @Test
    fun offersANewerVersionAndAsksForTheInstallPermissionFirst() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        /**
         * With a null version on the server, the check must report that the app is current.
         */
        Starts.server.setUpdate(null, false)
        AppUpdateManager.instance.checkForUpdate(false)
        Starts.runUntil { UserTests.toast() == host.getString(com.weibo.xvideo.base.R.string.update_latest) }
        assertEquals(host.getString(com.weibo.xvideo.base.R.string.update_latest), UserTests.toast())

        Starts.server.setUpdate("9.9.9", false)
        AppUpdateManager.instance.checkForUpdate(true)
        Starts.runUntil { UserTests.dialog() != null }
        /**
         * The dialog title carries the version string the server returned.
         */
        assertEquals("New version 9.9.9", UserTests.dialog()!!.findViewById<TextView>(R.id.dialog_title).text.toString())
        UserTests.confirm()
        // the app may not install packages yet: the permission screen comes first
        assertEquals(PermissionActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        /**
         * Leaves the server with no update set when the test ends.
         */
        Starts.server.setUpdate(null, false)
    }
}
