package com.sina.push.message;

/**
 * Answer (type 33) to the server's reverse heartbeat, echoing its frequency.
 */
public class ReverseHeartBeatMessage extends BaseMessage {
    public ReverseHeartBeatMessage(int frequency) {
        super(33);
        num(frequency, 4);
    }
}
