/*
 * A compound input row for login forms that inflates a fixed layout holding a label, a single-line
 * EditText and a clear button. It then applies the label, hint, text, inputType, maxLength and an
 * optional right-hand view from XML attributes. The focus listener and the text watcher share the
 * showClear flag and between them decide whether the clear button is visible. afterTextChanged
 * forwards every edit to the listener set through setOnTextChangeListener. Tapping the clear
 * button empties the field, and that change runs through the same watcher path.
 */
package com.weibo.xvideo.module.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.weibo.xvideo.base.R
import com.weibo.xvideo.extend.throttleClick

class LoginInputItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var labelView: TextView? = null
    private var clearBtn: ImageView? = null
    private var rightLayout: FrameLayout? = null
    /**
     * Receives the Editable after each change, including the change made by the clear button;
     * while it is null, edits are not reported.
     */
    private var textChangeListener: ((CharSequence?) -> Unit)? = null

    var editText: EditText? = null
    /**
     * When false, neither listener touches the clear button, so the button keeps whatever
     * visibility it had; changing the flag affects only later focus and text events.
     */
    private var showClear = true

    /**
     * Null unless liiRightView named a layout, because rightLayout is only looked up in that case.
     */
    val rightView: View?
        get() = rightLayout?.getChildAt(0)

    fun showClear(show: Boolean) {
        showClear = show
    }

    private val focusChangeListener =
        OnFocusChangeListener { _, hasFocus ->
            if (showClear) {
                val text = editText?.text
                if (hasFocus && text != null && !TextUtils.isEmpty(text.toString())) {
                    clearBtn?.visibility = View.VISIBLE
                } else {
                    clearBtn?.visibility = View.GONE
                }
            }
        }
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            beforeCount: Int,
            afterCount: Int
        ) {
            // Unlike the focus listener this ignores focus, so text set while the field is
            // unfocused can still show the button.
            if (showClear) {
                if (charSequence.isNotEmpty()) {
                    clearBtn?.visibility = View.VISIBLE
                } else {
                    clearBtn?.visibility = View.GONE
                }
            }
        }

        override fun afterTextChanged(editable: Editable) {
            textChangeListener?.invoke(editable)
        }
    }

    fun setOnTextChangeListener(listener: ((CharSequence?) -> Unit)?) {
        textChangeListener = listener
    }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.LoginInputItem, defStyleAttr, 0)
        val labelText = array.getString(R.styleable.LoginInputItem_liiLabelText)
        val hintText = array.getString(R.styleable.LoginInputItem_liiHintText)
        val rightViewId = array.getResourceId(R.styleable.LoginInputItem_liiRightView, -1)
        // -1 means the attribute was not set; inputType is then left at the layout's value.
        val inputType = array.getInt(R.styleable.LoginInputItem_android_inputType, -1)
        val maxLength = array.getInt(R.styleable.LoginInputItem_android_maxLength, -1)
        val text = array.getString(R.styleable.LoginInputItem_android_text)
        val showLabel = array.getBoolean(R.styleable.LoginInputItem_liiShowLabel, true)
        array.recycle()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaching to this makes the inflated children content of this FrameLayout, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.vw_login_input_item, this)
        labelView = findViewById(R.id.input_label)
        if (showLabel) {
            labelView?.setText(labelText)
            labelView?.visibility = View.VISIBLE
        } else {
            labelView?.visibility = View.GONE
        }
        editText = findViewById(R.id.input_edit)
        editText?.setText(text)
        editText?.setHint(hintText)
        if (inputType != -1) {
            editText?.inputType = inputType
        }
        editText?.maxLines = 1
        // maxLength defaults to -1 when unset; a LengthFilter is only applied for a set value.
        if (maxLength >= 0) {
            val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            // Assigning replaces any filters the layout set on the EditText rather than adding to
            // them.
            editText?.filters = filters
        }
        editText?.onFocusChangeListener = focusChangeListener
        clearBtn = findViewById(R.id.input_clear)
        clearBtn?.throttleClick {
            // Clearing the text triggers the watcher: the button is hidden when showClear is set,
            // and the text change listener receives the empty Editable.
            editText?.text = null
        }
        editText?.addTextChangedListener(textWatcher)
        // The default of -1, or any other non-positive id, skips this step and leaves rightLayout
        // and rightView null.
        if (rightViewId > 0) {
            rightLayout = findViewById(R.id.input_right)
            inflater.inflate(rightViewId, rightLayout)
        }
    }

    fun setLabel(@StringRes resId: Int) {
        // Resolves the string resource and hands it to the CharSequence overload; labelView is
        // updated even when showLabel hid it.
        val associate = context.resources.getString(resId)
        setLabel(associate)
    }

    fun setLabel(text: CharSequence) {
        labelView?.text = text
    }
}
