/*
 * One sheet row: its text and a text color, black by default.
 */
package com.weibo.cd.base.view.dialog;

import android.graphics.Color;

public class SheetItem {
    public CharSequence text;
    public int textColor = Color.BLACK;
}
