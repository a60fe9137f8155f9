// Stand-in for the Weibo SDK (com.sina.weibo.sdk) in this project: Weibo is not installed, so a share reaches nobody and its result reports failure.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private boolean pending;

    public WbShareHandler(Activity activity) {}

    /** False: there is no Weibo app to register with. */
    public boolean registerApp() { return false; }
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) { pending = true; }

    /** The next activity result after a share reports it failed; other results are ignored. */
    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (pending && callback != null) {
            pending = false;
            callback.onWbShareFail();
        }
    }
}
