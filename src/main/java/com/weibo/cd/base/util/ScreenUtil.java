package com.weibo.cd.base.util;

import com.weibo.cd.base.BaseApplication;

public class ScreenUtil {

    /**
     * Width in pixels of the current orientation, read from the application's resources.
     */
    public static int getScreenWidth() {
        return BaseApplication.instance.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height in pixels of the current orientation, read from the application's resources.
     */
    public static int getScreenHeight() {
        return BaseApplication.instance.getResources().getDisplayMetrics().heightPixels;
    }
}
