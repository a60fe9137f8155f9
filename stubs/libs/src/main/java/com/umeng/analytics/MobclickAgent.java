// Stand-in for Umeng analytics (com.umeng.analytics) in this project: analytics that record and send nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public final class MobclickAgent {
    private MobclickAgent() {}

    public enum EScenarioType {
        E_DUM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {}
    public static void openActivityDurationTrack(boolean open) {}
    public static void onResume(Context context) {}
    public static void onPause(Context context) {}
    public static void onPageStart(String page) {}
    public static void onPageEnd(String page) {}
    public static void onEvent(Context context, String eventId, Map<String, String> attrs) {}
}
