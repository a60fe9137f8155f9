/*
 * Maps a touch point to a character offset, fires the ClickableSpan found there when the finger
 * lifts, and consumes every touch event handed to it. One lazily created instance is shared
 * through getInstance.
 */
package com.weibo.cd.base.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 点击ClickableSpan时触发其点击事件，并始终消费触摸事件
 */

public class CustomMovementMethod extends BaseMovementMethod {

   private static CustomMovementMethod instance;

   private CustomMovementMethod() {

   }

   /**
    * 单例
    *
    * @return instance
    */
   public static CustomMovementMethod getInstance() {
      if (instance == null) {
         synchronized (CustomMovementMethod.class) {
            if (instance == null) {
               instance = new CustomMovementMethod();
            }
         }
      }
      return (instance);
   }


   /**
    * 捕获DOWN和UP事件
    */
   @Override
   public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
      int action = event.getAction();
      if (action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_DOWN) {
         // Converts view coordinates to layout coordinates by subtracting padding and adding
         // scroll; a touch at x=50 with 16px left padding and scrollX 0 lands at layout x=34.
         int x = (int) event.getX();
         int y = (int) event.getY();
         x -= widget.getTotalPaddingLeft();
         y -= widget.getTotalPaddingTop();
         x += widget.getScrollX();
         y += widget.getScrollY();
         Layout layout = widget.getLayout();
         int line = layout.getLineForVertical(y);
         int off =
               layout.getOffsetForHorizontal(
                     line,
                     x
               );
         ClickableSpan[] link =
               buffer.getSpans(
                     off,
                     off,
                     ClickableSpan.class
               );
         if (link.length != 0) {
            // DOWN over a span only returns true; the click fires on UP, and only the first span
            // found at that offset is clicked.
            if (action == MotionEvent.ACTION_UP) {
               link[0].onClick(widget);
            }
            return (true);
         }
      }
      // 点击span以外的区域时同样消费事件
      return (true);
   }
}
