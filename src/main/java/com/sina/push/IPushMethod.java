/*
 * Declares the SDK's public operations as abstract methods; the string varargs carry channel
 * parameters whose meaning each implementation decides.
 */
package com.sina.push;

/**
 * The commands an app gives the push SDK.
 */
public interface IPushMethod {
    void initPushChannel(String... params);

    String getGdid();

    void switchUser(String uid, String gsid);

    void close();

    void switchChannelTo(String... params);

    void setPushLoggable(boolean enable);

    void sendUploadData(byte[] data);

    void refreshConnection();

    String getGwid();

    void setLogEnabled(boolean logEnabled);
}
