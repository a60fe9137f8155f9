// Stand-in for Bugtags (com.bugtags.library) in this project: a crash and feedback reporter that records and sends nothing.
package com.bugtags.library;

import android.app.Activity;
import android.view.MotionEvent;

public final class Bugtags {
    private Bugtags() {}
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {}
}
