package com.sina.push.service.message;

/**
 * A message on its way through MessageStore and MessageDispatcher, with the appid it belongs to.
 */
public class MessageEnvelope {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
