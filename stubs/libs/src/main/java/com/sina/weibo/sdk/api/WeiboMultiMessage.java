// Stand-in for the Weibo SDK (com.sina.weibo.sdk) in this project: the content of a share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
}
