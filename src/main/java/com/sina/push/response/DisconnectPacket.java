/*
 * A disconnect notice with a type and two int parameters, all set by the parser and shown only
 * through toString.
 */
package com.sina.push.response;

public class DisconnectPacket extends Packet {
    private int type;
    private int firstParam;
    private int secondParam;

    public void setType(int type) {
        this.type = type;
    }

    public void setFirstParam(int firstParam) {
        this.firstParam = firstParam;
    }

    public void setSecondParam(int secondParam) {
        this.secondParam = secondParam;
    }

    @Override
    public String toString() {
        return "Disconnect[type=" + type + ", " + firstParam + ", " + secondParam + "]";
    }
}
