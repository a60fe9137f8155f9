/*
 * Carries one UploadMessage inside the message envelope, which callers set and read through a
 * plain getter and setter.
 */
package com.sina.push.service.message;

import com.sina.push.message.UploadMessage;

/**
 * Wesync data the app uploads.
 */
public class UploadEnvelope extends MessageEnvelope {
    private UploadMessage message;

    public UploadMessage getMessage() {
        return message;
    }

    public void setMessage(UploadMessage message) {
        this.message = message;
    }
}
