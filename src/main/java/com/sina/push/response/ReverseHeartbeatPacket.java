/*
 * A reverse heartbeat packet carrying one int frequency, set by the parser and read through its
 * getter.
 */
package com.sina.push.response;

public class ReverseHeartbeatPacket extends Packet {
    private int frequency;

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
