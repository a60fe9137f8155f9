// Stand-in for Umeng push (com.umeng.message) in this project: keeps the app's handlers and settings; there is no push service to register with, so registration and alias requests report failure. A test hands messages to getMessageHandler() / getNotificationClickHandler().
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();
    private int displayNotificationNumber;
    private int muteDurationSeconds;

    private PushAgent() {}

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        if (callback != null) callback.onFailure("-1", "No push service is available");
    }

    /** Empty: the device was never registered. */
    public String getRegistrationId() { return ""; }
    public void onAppStart() {}

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        if (callback != null) callback.onMessage(false, "Not registered: alias " + alias + " not added");
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        if (callback != null) callback.onMessage(false, "Not registered: alias " + alias + " not deleted");
    }

    public UmengMessageHandler getMessageHandler() { return messageHandler; }
    public void setMessageHandler(UmengMessageHandler handler) { messageHandler = handler; }
    public UmengNotificationClickHandler getNotificationClickHandler() { return notificationClickHandler; }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public int getDisplayNotificationNumber() { return displayNotificationNumber; }
    public void setDisplayNotificationNumber(int number) { displayNotificationNumber = number; }
    public int getMuteDurationSeconds() { return muteDurationSeconds; }
    public void setMuteDurationSeconds(int seconds) { muteDurationSeconds = seconds; }

    /** No notifications arrive from a service, so there is nothing to keep quiet. */
    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {}
}
