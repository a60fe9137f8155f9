// Stand-in for the Weibo SDK (com.sina.weibo.sdk) in this project: the outcome of a share.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
