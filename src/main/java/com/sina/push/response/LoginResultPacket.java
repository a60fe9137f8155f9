/*
 * A login reply carrying a single result byte that the parser sets.
 */
package com.sina.push.response;

public class LoginResultPacket extends Packet {
    private byte result;

    /**
     * 0 means logged in.
     */
    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }
}
