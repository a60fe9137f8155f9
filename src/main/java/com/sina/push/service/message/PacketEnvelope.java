package com.sina.push.service.message;

import com.sina.push.response.PushDataPacket;

/**
 * A received push message, to be broadcast to the app.
 */
public class PacketEnvelope extends MessageEnvelope {
    private PushDataPacket packet;

    public PushDataPacket getPacket() {
        return packet;
    }

    public void setPacket(PushDataPacket packet) {
        this.packet = packet;
    }
}
