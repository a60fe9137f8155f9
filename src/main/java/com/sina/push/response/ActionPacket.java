/*
 * A packet with two int values that can only be set and appear only through toString, as
 * Action[first, second].
 */
package com.sina.push.response;

public class ActionPacket extends Packet {
    private int firstValue;
    private int secondValue;

    public void setFirstValue(int firstValue) {
        this.firstValue = firstValue;
    }

    public void setSecondValue(int secondValue) {
        this.secondValue = secondValue;
    }

    @Override
    public String toString() {
        return "Action[" + firstValue + ", " + secondValue + "]";
    }
}
