package com.sina.push.response;

/**
 * A push message: its id (the head) and its JSON content (the body), then the channel byte.
 */
public class PushMsgPacket extends Packet {
    private String msgId;
    private String content;
    private byte channel;

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public String getHead() {
        return msgId;
    }

    public String getBody() {
        return content;
    }
}
