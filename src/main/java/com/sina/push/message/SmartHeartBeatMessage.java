package com.sina.push.message;

/**
 * Smart heartbeat (type 34): the interval in seconds being tried. The server answers type 35.
 */
public class SmartHeartBeatMessage extends BaseMessage {
    public SmartHeartBeatMessage(int intervalSeconds) {
        super(34);
        num(intervalSeconds, 2);
    }
}
