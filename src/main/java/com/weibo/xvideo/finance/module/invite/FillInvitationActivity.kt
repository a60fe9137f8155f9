/*
 * Lets the user enter a six-character invitation code, submit it to the finance API and see the
 * reward amount passed in by the caller. Two routes lead to submitCode and then
 * requestFillInvitation: the commit button and the keyboard's send action. afterTextChanged keeps
 * the commit button in step with the typed length. On success the response's coin value replaces
 * the shown number, the input area is hidden and a RefreshFinanceEvent is posted. Server error
 * codes are turned into toasts.
 */
package com.weibo.xvideo.finance.module.invite

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.common.net.ErrorCode
import com.weibo.xvideo.common.net.HttpResultSubscriber
import com.weibo.xvideo.extend.bindView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.finance.R
import com.weibo.xvideo.finance.common.FinanceApiService
import com.weibo.xvideo.finance.data.event.RefreshFinanceEvent
import com.weibo.xvideo.finance.data.response.FillInvitationResponse

@Route(path = "/finance/fill_invitation")
class FillInvitationActivity : BaseActivity(), TextWatcher {

    private val fillLayout by bindView<LinearLayout>(R.id.fill_fill_layout)
    private val editText by bindView<EditText>(R.id.fill_edit)
    private val commitBtn by bindView<Button>(R.id.fill_commit)
    private val despText by bindView<TextView>(R.id.fill_desp)
    private val numberText by bindView<TextView>(R.id.fill_number)
    private val okBtn by bindView<ImageView>(R.id.fill_ok)
    private val inviteBtn by bindView<TextView>(R.id.fill_invite)

    override fun createTitleBar(): BaseActivity.TitleBar {
        return TitleBarBuilder().build(this)
    }

    override fun getPageName(): String {
        return "1036"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fill_invitation)
        initView()
    }

    private fun initView() {
        setTitle(R.string.fill_title)
        // If the caller omits the "coin" extra it defaults to 0, so both the description and the
        // number show 0.
        val coin = intent.getIntExtra("coin", 0)
        despText.text = getString(R.string.fill_to_get_coin, coin)
        numberText.text = coin.toString()
        commitBtn.setOnClickListener { submitCode() }
        editText.apply {
            // The listener consumes only the send action by returning true. Any other action
            // returns false, so default editor handling still runs.
            imeOptions = EditorInfo.IME_ACTION_SEND
            addTextChangedListener(this@FillInvitationActivity)
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitCode()
                    true
                } else {
                    false
                }
            }
        }
        okBtn.throttleClick {
            finish()
        }
        inviteBtn.throttleClick {
            // This screen closes after opening InviteActivity, so pressing back does not return to
            // the code entry.
            startActivity(Intent(this@FillInvitationActivity, InviteActivity::class.java))
            finish()
        }
    }

    // Invitation codes are six characters long
    private fun submitCode() {
        val code = editText.text.toString()
        // Only the length is checked here, and the server decides whether the code is valid.
        if (code.length == 6) {
            requestFillInvitation(code)
        } else {
            ToastUtil.showResource(R.string.fill_invalid_status)
        }
    }

    private fun requestFillInvitation(code: String) {
        // Without a network connection the user gets a toast and no request is made.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showResource(R.string.error_network)
            return
        }
        FinanceApiService.api.fillInvitation(code)
                .compose(RxUtil.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<FillInvitationResponse>(this, {
                    // A null result skips the whole block, so the input area stays visible. Inside
                    // run, coin refers to the response's field.
                    it?.run {
                        numberText.text = coin.toString()
                        InputMethodUtil.hideKeyboard(this@FillInvitationActivity)
                        fillLayout.visibility = View.GONE
                        EventBusHelper.postEvent(RefreshFinanceEvent())
                    }
                }, { apiException ->
                    when (apiException.errorCode) {
                        // All three of these codes show the same invalid-status message.
                        ErrorCode.NO_PERMISSION,
                        ErrorCode.DUPLICATE_OPERATION,
                        ErrorCode.INVALID_STATUS -> ToastUtil.showResource(R.string.fill_invalid_status)
                        ErrorCode.INVALID_USER -> ToastUtil.showResource(R.string.fill_invalid_user)
                        else -> {
                            // Other known codes show no toast from this handler, and only
                            // unrecognized codes get the generic retry message.
                            if (!ErrorCode.showErrorToast(apiException.errorCode)) {
                                ToastUtil.showResource(R.string.error_retry)
                            }
                        }
                    }
                }))
    }

    override fun finish() {
        super.finish()
        // Every way of closing the screen passes through here, including the ok and invite
        // buttons, so the keyboard is always dismissed.
        InputMethodUtil.hideKeyboard(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        // Typing "ABC12" leaves the button disabled, and the sixth character enables it. A null s
        // becomes "null", whose length of 4 also disables it.
        commitBtn.isEnabled = s.toString().length == 6
    }

    companion object

}
