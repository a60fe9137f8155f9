/*
 * Tests LoginActivity against the Starts server. requestCode types the phone, taps the send text
 * and reads the issued code from the server. submit types a code and taps login. One test rejects
 * a wrong code and then accepts the right one. The other starts a DelayAction gated by
 * LoginFactor, follows the intent it starts into LoginActivity, logs in there, and checks that the
 * action then runs.
 */
package com.weibo.xvideo.module.login

import android.widget.ImageView
import android.widget.TextView
import com.sina.ssvideo.Starts
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.DelayAction
import com.weibo.xvideo.base.R
import com.weibo.xvideo.module.view.LoginInputItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    class HostActivity : BaseActivity()

    /**
     * One fixed phone serves both tests; setUp logs out, so each test starts anonymous.
     */
    private val phone = "13800001111"

    @Before
    fun setUp() {
        Starts.prepare()
        LoginManager.logout()
    }

    /**
     * Reads the text of the latest toast from its custom layout's toast_text view. It returns null
     * when no toast was shown.
     */
    private fun toast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(com.weibo.cd.base.R.id.toast_text)?.text?.toString()

    /** Types the phone, asks for a code and returns the code the server sent. */
    private fun requestCode(activity: LoginActivity): String {
        activity.findViewById<LoginInputItem>(R.id.login_phone).editText!!.setText(phone)
        val send = activity.findViewById<LoginInputItem>(R.id.login_sms).rightView as TextView
        // Checked before the click, so a disabled control fails here rather than as a timeout
        // below.
        assertTrue(send.isEnabled)
        send.performClick()
        Starts.runUntil { toast() == activity.getString(R.string.send_success) }
        // the 60 s countdown holds the button
        assertFalse(send.isEnabled)
        return Starts.server.lastCaptcha(phone)!!
    }

    /**
     * Types the code and taps login; the enabled assert makes a disabled button fail at once.
     */
    private fun submit(activity: LoginActivity, code: String) {
        activity.findViewById<LoginInputItem>(R.id.login_sms).editText!!.setText(code)
        val button = activity.findViewById<ImageView>(R.id.login_btn)
        assertTrue(button.isEnabled)
        button.performClick()
    }

    @Test
    fun logsInWithIssuedCodeAndRejectsWrongOne() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val code = requestCode(activity)

        // Uses whichever of 000000 and 111111 differs from the issued code, so the wrong-code case
        // never submits the real code by chance.
        submit(activity, if (code == "000000") "111111" else "000000")
        Starts.runUntil { toast() == activity.getString(R.string.smscode_invalid) }
        assertEquals(activity.getString(R.string.smscode_invalid), toast())
        assertFalse(LoginManager.isLoggedIn())
        assertFalse(activity.isFinishing)

        Thread.sleep(600) // the button takes one tap per 500 ms
        submit(activity, code)
        // On a successful login the activity finishes; that is the signal to stop waiting.
        Starts.runUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertTrue(LoginManager.isLoggedIn())
        assertTrue(LoginManager.getSessionId()!!.isNotEmpty())
    }

    @Test
    fun gatedActionRunsAfterLogin() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        var ran = false
        // While nobody is logged in, LoginFactor holds the action back and starts LoginActivity
        // from the host instead.
        DelayAction.create().addFactor(LoginFactor(host, false)).setAction { ran = true }.start()
        assertFalse(ran)

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The login screen is built from the very intent the factor started, so any extras it
        // carries reach it.
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        submit(login, requestCode(login))
        // Nothing calls the action directly; it runs only once the login completes and the factor
        // is met.
        Starts.runUntil { ran }
        assertTrue(ran)
        assertTrue(LoginManager.isLoggedIn())
    }
}
