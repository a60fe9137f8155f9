// Stand-in for the Weibo SDK (com.sina.weibo.sdk) in this project: analytics that record and send nothing.
package com.sina.weibo.sdk.statistic;

import android.content.Context;

import java.util.Map;

public final class WBAgent {
    private WBAgent() {}
    public static void setAppKey(String appKey) {}
    public static void setChannel(String channel) {}
    public static void setUploadInterval(long interval) {}
    public static void openActivityDurationTrack(boolean open) {}
    public static void uploadAppLogs(Context context) {}
    public static void onResume(Context context) {}
    public static void onPause(Context context) {}
    public static void onPageStart(String pageId) {}
    public static void onPageEnd(String pageId) {}
    /**
     * The event and its attributes are dropped; the Weibo SDK's agent records them for upload.
     */
    public static void onEvent(String pageId, String eventId, Map<String, String> attrs) {}
}
