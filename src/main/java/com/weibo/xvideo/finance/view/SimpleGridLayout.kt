/*
 * Lays its children out in a fixed number of equal-width columns, filling rows left to right.
 * Measuring fixes every child's width to an equal share of the available width and adds one height
 * per row. Layout then places children by their measured sizes.
 */
package com.weibo.xvideo.finance.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.weibo.xvideo.finance.R

class SimpleGridLayout @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0) :
        ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Must be at least 1, since both the width split and the row test divide by it; it is read
     * from sgl_column or set with setColumnCount.
     */
    private var mColumn = 1

    init {
        if (!isInEditMode && attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.SimpleGridLayout, defStyleAttr, 0)
            mColumn = array.getInteger(R.styleable.SimpleGridLayout_sgl_column, 1)
            array.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val count = childCount
        if (count <= 0) {
            setMeasuredDimension(0, 0)
            return
        }

        val measureWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // E.g. a width of 360 px with no padding and 4 columns gives each child 90 px.
        val childWidth = (measureWidth - paddingRight - paddingLeft) / mColumn
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child is first measured with the parent's specs to learn its natural height,
            // then measured again at the exact column width, capped at that height.
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val childHeight = child.measuredHeight
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.AT_MOST)
            )
            // Only the first child of each row adds to the height: with 7 children and 4 columns,
            // indices 0 and 4 start rows, so the total is those two heights.
            if (i % mColumn == 0) {
                height += childHeight
            }
        }
        setMeasuredDimension(measureWidth, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        if (count <= 0) {
            return
        }
        var left = paddingLeft
        var top = paddingTop
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (i == 0) {
                // do nothing
            } else if (i % mColumn == 0) {
                // An index divisible by the column count begins a new row at the left edge.
                left = paddingLeft
                top += getChildAt(i - mColumn).measuredHeight
            } else {
                left += child.measuredWidth
            }
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    fun setColumnCount(columnCount: Int) {
        mColumn = columnCount
        requestLayout()
    }

    fun selectView(view: View) {
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.isSelected = child == view
        }
    }

}
