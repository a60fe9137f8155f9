/*
 * The base for decoded server packets: a type label and a size, joined by toString as
 * type[size=n]. Subclasses without their own toString inherit that form.
 */
package com.sina.push.response;

/**
 * A packet BinMessageParser decoded from a server frame.
 */
public class Packet {
    private String packetType;
    private int size;

    public String getPacketType() {
        return packetType;
    }

    public void setPacketType(String packetType) {
        this.packetType = packetType;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return packetType + "[size=" + size + "]";
    }
}
