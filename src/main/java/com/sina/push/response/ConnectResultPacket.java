/*
 * Holds the fields of a connect reply set by the parser: encryption and compression type bytes, a
 * keep-alive in minutes, an RSA key string and a network count. Only keepAliveMin has a getter.
 */
package com.sina.push.response;

public class ConnectResultPacket extends Packet {
    private byte encryptTypes;
    private byte compressTypes;
    /**
     * A signed byte, so a value above 127 reads back negative.
     */
    private byte keepAliveMin;
    private String rsaKey;
    private int networkCount;

    public void setEncryptTypes(byte encryptTypes) {
        this.encryptTypes = encryptTypes;
    }

    public void setCompressTypes(byte compressTypes) {
        this.compressTypes = compressTypes;
    }

    /**
     * Minutes between heartbeats the server asks for.
     */
    public byte getKeepAliveMin() {
        return keepAliveMin;
    }

    public void setKeepAliveMin(byte keepAliveMin) {
        this.keepAliveMin = keepAliveMin;
    }

    public void setRsaKey(String rsaKey) {
        this.rsaKey = rsaKey;
    }

    public void setNetworkCount(int networkCount) {
        this.networkCount = networkCount;
    }
}
