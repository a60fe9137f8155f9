package com.weibo.xvideo.view

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Edit text that takes at most a set number of characters; text beyond the limit is cut off as it
 * is typed or pasted.
 */
class LimitEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    fun setLimitSize(size: Int) {
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(size))
    }
}
