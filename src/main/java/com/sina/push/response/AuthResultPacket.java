/*
 * Holds an authentication reply: a result byte, a gdid string, an expire area, an ip and a port,
 * each filled by its setter. Only the result and the auth info have getters.
 */
package com.sina.push.response;

public class AuthResultPacket extends Packet {
    private byte result;
    private String authInfo;
    private byte expireArea;
    private String ip;
    private int port;

    /**
     * 0 means authenticated.
     */
    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    /**
     * The gdid the server gives this device.
     */
    public String getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(String authInfo) {
        this.authInfo = authInfo;
    }

    public void setExpireArea(byte expireArea) {
        this.expireArea = expireArea;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
