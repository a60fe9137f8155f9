package com.sina.push.message;

/**
 * Wesync upload (type 25): message id, then the data.
 */
public class UploadMessage extends BaseMessage {
    public UploadMessage(byte[] data, String msgId) {
        super(25);
        str(msgId).bytes(data);
    }
}
