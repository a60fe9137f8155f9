/*
 * Centres a TextView's compound drawable and its text as one group by shifting the canvas before
 * the superclass draws. For each drawable that is set, it adds the text size, the drawable's
 * intrinsic size and the drawable padding. It then takes the space left over in the measured size,
 * clamped at zero, and moves the canvas by half of it. The top, right and bottom cases also set a
 * padding equal to the whole leftover. Sides are handled in the order left, top, right, bottom,
 * and their translations add up when more than one drawable is set.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DrawableCenterTextView extends AppCompatTextView {

    public DrawableCenterTextView(Context context) {
        this(context, null);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getCompoundDrawables returns four entries in the order left, top, right, bottom, with
        // null for an unset side.
        Drawable[] drawables = getCompoundDrawables();
        // drawableLeft
        Drawable drawableLeft = drawables[0];
        if (drawableLeft != null) {
            //文本宽度
            float textWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();
            //画布x轴平移距离
            float xTranslate;
            int drawableWidth = drawableLeft.getIntrinsicWidth();
            float bodyWidth = textWidth + drawableWidth + drawablePadding;
            //左，右drawable居中所需要移动的距离，平移canvas
            xTranslate = (getMeasuredWidth() - bodyWidth) > 0 ? (getMeasuredWidth() - bodyWidth) : 0;
            // Example: measured width 300, text 100, drawable 40 and padding 10 give a body of 150
            // and a leftover of 150. Shifting by 75 leaves 75 px on each side of the group.
            canvas.translate(xTranslate / 2, 0);
        }

        // drawableTop
        Drawable drawableTop = drawables[1];
        if (drawableTop != null) {
            //文字绘制的高度
            Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
            // bottom minus top covers the font's full extent, not only its ascent to descent.
            float textHeight = fontMetrics.bottom - fontMetrics.top;
            //drawable高度
            int drawableHeight = drawableTop.getIntrinsicHeight();
            int drawablePadding = getCompoundDrawablePadding();
            float bodyHeight = textHeight + drawableHeight + drawablePadding;
            float dx = getMeasuredHeight() - bodyHeight;
            float translateY = dx > 0 ? dx : 0;
            // setPadding replaces all four paddings, so left, top and right become zero. The
            // bottom padding equals the full leftover, while the canvas is moved down by only half
            // of it.
            setPadding(0, 0, 0, (int) translateY);
            //画布移动
            canvas.translate(0, translateY / 2);
        }

        // drawableRight
        Drawable drawableRight = drawables[2];
        if (drawableRight != null) {
            //文本宽度
            float textWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();
            //画布x轴平移距离
            float xTranslate;
            int drawableWidth = drawableRight.getIntrinsicWidth();
            float bodyWidth = textWidth + drawableWidth + drawablePadding;
            //左，右drawable居中所需要移动的距离，平移canvas
            float dxAfterCenter = getMeasuredWidth() - bodyWidth;
            xTranslate = dxAfterCenter > 0 ? dxAfterCenter : 0;
            // The right padding equal to the leftover moves the right drawable, which TextView
            // places inside the right padding, in next to the text. The half shift that follows
            // then centres the pair.
            setPadding(0, 0, (int) xTranslate, 0);
            canvas.translate(xTranslate / 2, 0);
        }

        // drawableBottom
        Drawable drawableBottom = drawables[3];
        if (drawableBottom != null) {
            //文字绘制的高度
            Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
            float textHeight = fontMetrics.bottom - fontMetrics.top;
            //drawable高度
            int drawableHeight = drawableBottom.getIntrinsicHeight();
            int drawablePadding = getCompoundDrawablePadding();
            float bodyHeight = textHeight + drawableHeight + drawablePadding;
            float dxAfterCenter = getMeasuredHeight() - bodyHeight;
            float translateY = dxAfterCenter > 0 ? dxAfterCenter : 0;
            setPadding(0, 0, 0, (int) translateY);
            canvas.translate(0, translateY / 2);
        }
        // This call must come last so the text and drawables are drawn on the already translated
        // canvas.
        super.onDraw(canvas);
    }
}
