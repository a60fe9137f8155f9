/*
 * Declares a tab entry for layout XML that reads only android:text, android:icon and
 * android:layout, once, in its constructor. It keeps them in package-visible final fields for
 * other code in this package, and mCustomLayout is 0 when no layout is given.
 */
package com.weibo.cd.base.view.tab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.weibo.cd.base.R;

public class TabItem extends View {

    final CharSequence mText;
    final Drawable mIcon;
    final int mCustomLayout;

    public TabItem(Context context) {
        this(context, null);
    }

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TabItem1, 0, 0);
        mText = array.getText(R.styleable.TabItem1_android_text);
        mIcon = array.getDrawable(R.styleable.TabItem1_android_icon);
        mCustomLayout = array.getResourceId(R.styleable.TabItem1_android_layout, 0);
        // After recycle the TypedArray goes back for reuse and must not be read again, so every
        // value is copied out first.
        array.recycle();
    }

}
