/*
 * A click-feedback reply holding a message id and a result byte, visible only through toString.
 */
package com.sina.push.response;

public class ClickResultPacket extends Packet {
    private String msgId;
    private byte result;

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ClickResult[msgId=" + msgId + ", result=" + result + "]";
    }
}
