/*
 * Tests ShareVideoHelper against the Starts server, as a logged-in user looking at status 5001. A
 * Weibo share goes through a popup input: the typed text is sent to status/share with lid and
 * target, and the server's share count rises by one. The share sheet lists only apps found on the
 * device. Its entries of type 0 and type 1 send the not-interested and report requests. setUp logs
 * in through the captcha2 and login helpers and builds the host activity each test uses.
 */
package com.weibo.xvideo.module.manager

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.R
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.module.login.LoginManager
import com.weibo.xvideo.module.share.ShareDialog
import com.weibo.xvideo.module.share.ShareMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareVideoHelperTest {

    /**
     * A host with a bare FrameLayout as its content, for the helper's dialogs and popups to attach
     * to.
     */
    class HostActivity : BaseActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this))
        }
    }

    private lateinit var activity: HostActivity
    // a seed status of another user
    private val status = JsonUtil.fromJson("""{"lid":5001,"sid":"s5001","type":1,"title":"Sunrise","user":{"uid":1001,"nickname":"Lin"}}""", Status::class.java)

    @Before
    fun setUp() {
        Starts.prepare()
        LoginManager.logout()
        val phone = "13900002222"
        // The code request runs only once it is subscribed here; the wait below polls the server
        // until it holds a code for this phone.
        captcha2(phone).subscribe()
        Starts.runUntil { Starts.server.lastCaptcha(phone) != null }
        // The lambda that receives the login saves it, which is what isLoggedIn then reports; the
        // other callbacks do nothing.
        login(phone, Starts.server.lastCaptcha(phone)!!, {}, { LoginManager.saveLogin(it) }, {})
        Starts.runUntil { LoginManager.isLoggedIn() }
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    private fun toast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text)?.text?.toString()

    @Test
    fun weiboShareSendsTypedTextAndServerCountsIt() {
        val before = Starts.server.shareCount(5001)
        ShareVideoHelper.shareToPlatform(activity, ShareMenu.TYPE_WEIBO, status, "1022")
        // The Weibo share opens a popup window, not a dialog; Robolectric's application shadow
        // hands out the latest one, whose content holds the input.
        val input = shadowOf(activity.application).latestPopupWindow.contentView
        input.findViewById<EditText>(R.id.input_edit).setText("好看的日出")
        input.findViewById<View>(R.id.input_send).performClick()

        // The success toast may carry more text than the success string, hence contains.
        Starts.runUntil { toast()?.contains(activity.getString(R.string.share_success)) == true }
        // last() takes the newest request recorded for that path.
        val sent = Starts.server.requests("status/share").last()
        assertEquals("5001", sent["lid"])
        // Target 1 is the value recorded for a Weibo share.
        assertEquals("1", sent["target"])
        assertEquals("好看的日出", sent["text"])
        assertEquals(before + 1, Starts.server.shareCount(5001))
        assertTrue(toast()!!.contains(activity.getString(R.string.share_success)))
    }

    /**
     * Opens the share sheet for the status and waits until the recycler has laid out rows, since
     * tap looks up view holders by position.
     */
    private fun openSheet(): Pair<ShareDialog, RecyclerView> {
        ShareVideoHelper.show(activity, status, "1022")
        val dialog = ShadowDialog.getLatestDialog() as ShareDialog
        val recycler = dialog.findViewById<RecyclerView>(R.id.share_recycler_view)
        Starts.runUntil { recycler.childCount > 0 }
        return dialog to recycler
    }

    /**
     * Reads each ShareMenu's type in adapter order, so a type's index in the list is also its
     * adapter position.
     */
    @Suppress("UNCHECKED_CAST")
    private fun types(recycler: RecyclerView): List<Int> {
        val adapter = recycler.adapter as BaseRecyclerCommonAdapter<ShareMenu>
        return (0 until adapter.itemCount).map { adapter.getItem(it).type }
    }

    private fun tap(recycler: RecyclerView, type: Int) {
        // A type missing from the sheet gives index -1 and no view holder, so the !! fails the
        // test.
        recycler.findViewHolderForAdapterPosition(types(recycler).indexOf(type))!!.itemView.performClick()
    }

    @Test
    fun sheetLeavesOutMissingAppsAndSendsNotInterestedAndReport() {
        // neither WeChat nor QQ is installed: their entries stay out of the sheet
        var (_, recycler) = openSheet()
        val types = types(recycler)
        assertTrue(ShareMenu.TYPE_WEIBO in types)
        for (type in listOf(ShareMenu.TYPE_WECHAT, ShareMenu.TYPE_PYQ, ShareMenu.TYPE_QQ, ShareMenu.TYPE_QQ_ZONE)) {
            assertFalse(type in types)
        }

        // Type 0 is the not-interested entry, as the request path awaited next shows.
        tap(recycler, 0)
        Starts.runUntil { Starts.server.requests("status/uninterest").any { it["lid"] == "5001" } }
        assertTrue(Starts.server.requests("status/uninterest").any { it["lid"] == "5001" })

        // Opens the sheet again for the report instead of reusing the first one after the
        // not-interested tap.
        recycler = openSheet().second
        tap(recycler, 1)
        Starts.runUntil { toast() == activity.getString(R.string.accuse_success) }
        // The report names the author, uid 1001 from the status JSON.
        assertEquals("1001", Starts.server.requests("status/accuse").last()["uid"])
    }
}
