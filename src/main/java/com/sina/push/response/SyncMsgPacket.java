package com.sina.push.response;

/**
 * Wesync data sent down by the server, with its log id.
 */
public class SyncMsgPacket extends Packet {
    private byte[] data;
    private String msgId;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public byte[] getPacket() {
        return data;
    }

    public String getLogId() {
        return msgId;
    }
}
