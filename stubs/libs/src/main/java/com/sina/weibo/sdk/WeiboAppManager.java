// Stand-in for the Weibo SDK (com.sina.weibo.sdk) in this project: the Weibo app is never installed here, so no app info is found.
package com.sina.weibo.sdk;

import android.content.Context;

public class WeiboAppManager {
    public static WeiboAppManager getInstance(Context context) { return new WeiboAppManager(); }

    /** Always null: no Weibo app whose signature could be checked. */
    public WbAppInfo getWbAppInfo() { return null; }

    public static class WbAppInfo {
        public boolean isLegal() { return false; }
    }
}
