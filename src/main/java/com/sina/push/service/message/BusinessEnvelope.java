/*
 * An envelope holding a BusinessMessage, which MessageDispatcher sends to the channel as command
 * 613.
 */
package com.sina.push.service.message;

import com.sina.push.message.BusinessMessage;

/**
 * Business data the app sends.
 */
public class BusinessEnvelope extends MessageEnvelope {
    private BusinessMessage message;

    public BusinessMessage getMessage() {
        return message;
    }

    public void setMessage(BusinessMessage message) {
        this.message = message;
    }
}
