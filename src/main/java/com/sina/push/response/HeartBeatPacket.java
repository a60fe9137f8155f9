package com.sina.push.response;

public class HeartBeatPacket extends Packet {
    private int heartbeatStep;

    /**
     * Seconds to the next heartbeat the server asks for; 0 keeps the current interval.
     */
    public int getHeartbeatStep() {
        return heartbeatStep;
    }

    public void setHeartbeatStep(int heartbeatStep) {
        this.heartbeatStep = heartbeatStep;
    }
}
