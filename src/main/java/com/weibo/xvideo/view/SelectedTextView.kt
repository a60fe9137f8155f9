package com.weibo.xvideo.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view that tells a listener when its selected state changes, including a change passed down
 * from its parent.
 */
class SelectedTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var onSelected: ((Boolean) -> Unit)? = null

    fun setOnSelectedListener(listener: (Boolean) -> Unit) {
        onSelected = listener
    }

    override fun setSelected(selected: Boolean) {
        val changed = selected != isSelected
        super.setSelected(selected)
        if (changed) {
            onSelected?.invoke(selected)
        }
    }
}
