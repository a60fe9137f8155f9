// Stand-in for the Weibo SDK (com.sina.weibo.sdk) in this project: an image to share.
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String imagePath;
}
