package com.sina.push.message;

/**
 * Business data (type 26) passed through to the server as it is.
 */
public class BusinessMessage extends BaseMessage {
    public BusinessMessage(byte[] data) {
        super(26);
        bytes(data);
    }
}
