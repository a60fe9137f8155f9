package com.sina.push.response;

public class SmartHeartbeatPacket extends Packet {
    private int interval;

    /**
     * Smart heartbeat interval in seconds; 0 keeps the current one.
     */
    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
