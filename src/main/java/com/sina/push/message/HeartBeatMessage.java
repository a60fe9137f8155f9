package com.sina.push.message;

/**
 * Heartbeat (type 16): the client's heartbeat interval in seconds. The server answers type 17.
 */
public class HeartBeatMessage extends BaseMessage {
    public HeartBeatMessage(int intervalSeconds) {
        super(16);
        num(intervalSeconds, 2);
    }
}
