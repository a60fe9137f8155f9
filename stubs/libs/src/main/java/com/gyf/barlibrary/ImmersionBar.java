// Stand-in for ImmersionBar (com.gyf.barlibrary) in this project: sets the status bar colour, icon shade and soft-input mode on an activity's window.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Settings reach the window only when init() runs, and only the status bar and soft-input mode are
 * touched, unlike the library, which also handles the navigation bar.
 */
public class ImmersionBar {
    private Activity activity;
    private final int originalSoftInputMode;
    private int statusBarColor = Color.TRANSPARENT;
    private boolean darkFont;
    private float darkAlpha;
    private boolean keyboardEnable;
    private int keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
        originalSoftInputMode = activity.getWindow().getAttributes().softInputMode;
    }

    public static ImmersionBar with(Activity activity) { return new ImmersionBar(activity); }
    public ImmersionBar transparentStatusBar() { statusBarColor = Color.TRANSPARENT; return this; }

    @SuppressWarnings("deprecation")
    public ImmersionBar statusBarColor(int colorRes) {
        statusBarColor = activity.getResources().getColor(colorRes);
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean isDarkFont) { return statusBarDarkFont(isDarkFont, 0f); }

    /** Where dark icons are unsupported (below API 23), the bar is darkened by statusAlpha instead. */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont, float statusAlpha) {
        darkFont = isDarkFont;
        darkAlpha = statusAlpha;
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable) { keyboardEnable = enable; return this; }

    public ImmersionBar keyboardEnable(boolean enable, int keyboardMode) {
        this.keyboardMode = keyboardMode;
        return keyboardEnable(enable);
    }

    @SuppressWarnings("deprecation")
    public void init() {
        if (activity == null) return;
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        int color = statusBarColor;
        // Below API 23, dark icons count as unsupported here, whereas the library also sets them
        // on older MIUI and Flyme systems.
        if (darkFont && Build.VERSION.SDK_INT >= 23) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            float k = darkFont ? 1 - darkAlpha : 1; // no dark icons: shade the bar towards black instead
            color = Color.argb(Math.round(255 - (255 - Color.alpha(color)) * k), Math.round(Color.red(color) * k),
                    Math.round(Color.green(color) * k), Math.round(Color.blue(color) * k));
        }
        decor.setSystemUiVisibility(flags);
        window.setStatusBarColor(color);
        window.setSoftInputMode(keyboardEnable ? keyboardMode : originalSoftInputMode);
    }

    /** Restores the soft-input mode if it was changed and drops the activity. */
    public void destroy() {
        if (activity == null) return;
        if (keyboardEnable) activity.getWindow().setSoftInputMode(originalSoftInputMode);
        activity = null;
    }
}
