/*
 * Renders a list of tips as bulleted lines, each a bullet image followed by a text view whose
 * content is parsed as HTML. Colour, text size, bullet gap and row gap come from attributes, with
 * fixed defaults. Each setText call appends rows and chains them with ConstraintSet, placing every
 * new bullet below the last child already in the layout.
 */
package com.weibo.xvideo.finance.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.text.HtmlCompat
import com.weibo.xvideo.extend.dpToPx
import com.weibo.xvideo.extend.spToPx
import com.weibo.xvideo.finance.R

/**
 * 文本提示视图
 */

class TipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    private var textColor = Color.BLACK
    private var textMarginIcon = 5.dpToPx(context)
    private var mTextSize = 13.spToPx(context)
    private var lineSpace = 3

    init {
        if (!isInEditMode && attrs != null) {
            val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.TipView, 0, 0)
            if (ta != null) {
                textColor = ta.getColor(R.styleable.TipView_textColor, Color.BLACK)
                mTextSize = ta.getDimensionPixelSize(R.styleable.TipView_textSize, 13.dpToPx())
                textMarginIcon = ta.getDimension(R.styleable.TipView_textMaginIcon, 2.dpToPx().toFloat()).toInt()
                lineSpace = ta.getDimension(R.styleable.TipView_lineSpace, 3f.dpToPx().toFloat()).toInt()
                ta.recycle()
            }
        }

    }

    /**
     * Appends rows without removing earlier ones; a null list adds nothing.
     */
    fun setText(tips: ArrayList<String>?) {
        if (tips != null) {
            for (tip in tips) {
                // Despite its name, this is the last child of any kind, which after the first tip
                // is the previous tip's text view; with no children the index is -1 and getChildAt
                // yields null, which marks the first row.
                var lastImg = getChildAt(childCount - 1)
                var newImg = ImageView(context)
                newImg.id = View.generateViewId()
                newImg.setImageResource(R.drawable.wirhdrawal_icon_point)
                newImg.scaleType = ImageView.ScaleType.CENTER_INSIDE
                // The top padding is half of the text size minus 6 dp; at density 2 and font scale
                // 1, 13 sp is 26 px, so (26 - 12) / 2 = 7 px.
                newImg.setPadding(0, (mTextSize - 6.dpToPx()) / 2, textMarginIcon, 0)
                // An EditText with focus, long click and selection turned off and no background,
                // so it shows text but cannot be edited.
                var newText = EditText(context)
                newText.background = null
                newText.isFocusableInTouchMode = false
                newText.isFocusable = false
                newText.setLineSpacing(3.dpToPx().toFloat(), 1f)
                newText.setPadding(0, 0, mTextSize, 0)
                newText.id = View.generateViewId()
                newText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize.toFloat())
                newText.setTextColor(textColor)
                newText.isLongClickable = false
                newText.setTextIsSelectable(false)
                var lpImg = LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                // The gap between rows is added only from the second row on.
                if (lastImg != null) {
                    lpImg.topMargin = lineSpace
                }
                addView(newImg, lpImg)
                var lpText = LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                addView(newText, lpText)
                // clone copies the current constraints of every child, which is why each new view
                // needs a generated id; applyTo then writes them back with the new connections
                // added.
                var constraintSet = ConstraintSet()
                constraintSet.clone(this)
                if (lastImg == null) {
                    constraintSet.connect(newImg.id, ConstraintSet.TOP, id, ConstraintSet.TOP)
                } else {
                    constraintSet.connect(newImg.id, ConstraintSet.TOP, lastImg.id, ConstraintSet.BOTTOM)
                }
                constraintSet.connect(newImg.id, ConstraintSet.LEFT, id, ConstraintSet.LEFT)
                constraintSet.connect(newText.id, ConstraintSet.TOP, newImg.id, ConstraintSet.TOP)
                constraintSet.connect(newText.id, ConstraintSet.LEFT, newImg.id, ConstraintSet.RIGHT)
                constraintSet.applyTo(this)
                // Each tip is parsed in legacy HTML mode, so simple tags in it render as styling
                // rather than as literal text.
                newText.setText(HtmlCompat.fromHtml(tip, HtmlCompat.FROM_HTML_MODE_LEGACY))
                requestLayout()
            }
        }
    }
}
