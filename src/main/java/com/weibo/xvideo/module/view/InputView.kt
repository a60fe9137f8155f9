/*
 * Shows a full-screen, focusable popup for writing text, with an optional title, a send button and
 * a panel of emotions that takes the place of the soft keyboard. The constructor inflates the
 * layout once and wires the keyboard/panel switching and emotion insertion. show() sets the
 * callbacks and initial text, opens the popup at the bottom, dims the window behind it and raises
 * the keyboard after a short delay. dismiss() clears the dim, hides the keyboard and panel, then
 * closes the popup. The popup's dismiss listener then passes the trimmed text to the callback from
 * the latest show().
 */
package com.weibo.xvideo.module.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import cn.dreamtobe.kpswitch.IPanelHeightTarget
import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil
import cn.dreamtobe.kpswitch.util.KeyboardUtil
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout

import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.base.R
import com.weibo.xvideo.common.emotion.Emotion
import com.weibo.xvideo.common.emotion.EmotionHelper
import com.weibo.xvideo.common.emotion.EmotionRepo
import com.weibo.xvideo.common.emotion.EmotionView
import com.weibo.xvideo.extend.throttleClick
import com.weibo.xvideo.view.LimitEditText

/**
 * The edit text gets a touch listener that does not call performClick, which this annotation
 * silences.
 */
@SuppressLint("ClickableViewAccessibility")
class InputView(val activity: Activity, titleText: String? = null,
                button: Int = R.drawable.selector_send, limit: Int = 0) {

    private val inputLayout: LinearLayout
    private val titleView: TextView
    private val editText: LimitEditText
    private val sendButton: ImageView
    private val emotionButton: ImageView
    private val switchPanel: KPSwitchPanelLinearLayout
    private val emotionView: EmotionView

    private val popupWindow: PopupWindow
    private val rootView: View
    private var textSize: Int = 0
    /**
     * Replaced on every show(). Runs on any dismissal of the popup, not only through dismiss().
     */
    private var dismissCallback: ((String) -> Unit)? = null

    init {
        rootView = UIHelper.inflate(activity, R.layout.vw_input)

        inputLayout = rootView.findViewById<LinearLayout>(R.id.input_layout)
        titleView = rootView.findViewById<TextView>(R.id.input_title)
        editText = rootView.findViewById<LimitEditText>(R.id.input_edit)
        sendButton = rootView.findViewById<ImageView>(R.id.input_send)
        emotionButton = rootView.findViewById<ImageView>(R.id.input_emotion)
        switchPanel = rootView.findViewById<KPSwitchPanelLinearLayout>(R.id.switch_panel_layout)
        emotionView = rootView.findViewById<EmotionView>(R.id.emotion_view)

        // The last argument makes the popup focusable so the edit text can receive key input. The
        // transparent background set below lets outside touches close it.
        popupWindow = PopupWindow(rootView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupWindow.animationStyle = R.style.input_frame_anim
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.setOnDismissListener {
            if (dismissCallback != null) {
                // Null text becomes "". Surrounding whitespace is trimmed before the callback sees
                // it.
                val string = editText.text?.toString()?.trim() ?: ""
                dismissCallback?.invoke(string)
            }
        }

        if (!TextUtils.isEmpty(titleText)) {
            titleView.visibility = View.VISIBLE
            titleView.text = titleText
        } else {
            titleView.visibility = View.GONE
            titleView.text = titleText
        }
        editText.isLongClickable = false
        // A limit of 0 or less leaves LimitEditText at its own default.
        if (limit > 0) {
            editText.setLimitSize(limit)
        }
        // Returning false lets the EditText still handle the touch, so the cursor moves as usual
        // while the panel is swapped for the keyboard.
        editText.setOnTouchListener { view, motionEvent ->
            editText.requestFocus()
            KPSwitchConflictUtil.showKeyboard(switchPanel, editText)
            emotionButton.setImageResource(R.drawable.input_emoji)
            false
        }
        sendButton.setImageResource(button)
        // Flips the emotion button's icon with keyboard visibility: the emoji icon while the
        // keyboard is up, the keyboard icon otherwise.
        KeyboardUtil.attach(activity, switchPanel as IPanelHeightTarget) { showing ->
            if (showing) {
                emotionButton.setImageResource(R.drawable.input_emoji)
            } else {
                emotionButton.setImageResource(R.drawable.input_keyboard)
            }
        }

        // When shouldSwitch is true the panel is shown and the keyboard hidden. Focus is dropped
        // so the keyboard does not reopen. Otherwise focus returns to the edit text.
        KPSwitchConflictUtil.attach(switchPanel, emotionButton, editText
        ) { view, shouldSwitch ->
            if (shouldSwitch) {
                if (switchPanel.visibility != View.VISIBLE) {
                    switchPanel.visibility = View.VISIBLE
                    InputMethodUtil.hideKeyboard(editText)
                }
                editText.clearFocus()
            } else {
                editText.requestFocus()
            }
        }

        // Text size in pixels, truncated to Int and read once. It sizes inserted emotion spans to
        // match the typed text.
        textSize = editText.textSize.toInt()
        emotionView.setChangeListener(object : EmotionView.EmotionChangeListener {
            override fun onEmotionDelete() {
                // A synthetic DEL key-down lets the edit text delete before the cursor exactly as
                // a hardware backspace would.
                editText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            }

            override fun onEmotionAdd(model: Emotion) {
                val index = editText.selectionStart
                val emoji = EmotionRepo.createSpannable(activity, model, textSize)
                val editable = editText.text
                if (editable != null) {
                    // A selection start of -1 (no cursor) or at/after the end appends. Example:
                    // with length 5, index 5 appends and index 2 inserts before the third
                    // character.
                    if (index < 0 || index >= editable.length) {
                        editable.append(emoji)
                    } else {
                        editable.insert(index, emoji)
                    }
                }
            }
        })

        // The root fills the screen, so a tap anywhere outside the input layout closes the popup
        // through dismiss().
        rootView.throttleClick {
            dismiss()
        }
        // consumes clicks on the input area so they don't reach the root and dismiss the popup
        inputLayout.throttleClick {

        }
    }

    fun dismiss() {
        setBackgroundDim(0.0f)
        InputMethodUtil.hideKeyboard(editText)
        editText.clearFocus()
        switchPanel.visibility = View.GONE
        popupWindow.dismiss()
    }

    fun hideKeyboard() {
        InputMethodUtil.hideKeyboard(editText)
    }

    /**
     * onSend gets this view with the text, so the caller can call dismiss() from inside it.
     */
    fun show(hint: String?, text: String, onSend: (InputView, String) -> Unit, dismissCallback: ((String) -> Unit)?) {
        this.dismissCallback = dismissCallback

        editText.hint = hint

        // Re-registered on each show(), so only the latest onSend runs. Sending does not close the
        // popup by itself.
        sendButton.throttleClick {
            val string = editText.text?.toString()?.trim() ?: ""
            onSend(this@InputView, string)
        }

        // 显示初始字符串
        if (!TextUtils.isEmpty(text)) {
            // Passed through EmotionHelper.applyAll at the stored text size before being set. The
            // cursor is then placed at the end.
            val string = SpannableString(text)
            EmotionHelper.applyAll(activity, string, textSize)
            editText.setText(string)
            editText.setSelection(string.length)
        }

        popupWindow.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        // Runs after showAtLocation because the popup's root has WindowManager.LayoutParams only
        // once attached. Before that, setBackgroundDim does nothing.
        setBackgroundDim(0.5f)

        editText.requestFocus()
        // The keyboard is raised 200 ms later on the edit text's message queue, after the popup
        // has been shown.
        editText.postDelayed({
            KPSwitchConflictUtil.showKeyboard(switchPanel, editText)
        }, 200)
    }

    private fun setBackgroundDim(alpha: Float) {
        // Top-level view of the popup's window. It is updated only if attached with
        // WindowManager.LayoutParams. FLAG_DIM_BEHIND stays set, and an alpha of 0.0 makes the dim
        // invisible.
        val decorView = rootView.rootView
        val windowManager = rootView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (decorView.layoutParams is WindowManager.LayoutParams) {
            val layoutParams = decorView.layoutParams as WindowManager.LayoutParams
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            layoutParams.dimAmount = alpha
            windowManager.updateViewLayout(decorView, layoutParams)
        }
    }

}
