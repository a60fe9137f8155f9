package com.sina.push.message;

/**
 * Click feedback (type 22): message id, aid and the time in seconds. The server answers type 23.
 */
public class ClickFeedBackMessage extends BaseMessage {
    public ClickFeedBackMessage(String msgId, String aid, int time) {
        super(22);
        str(msgId).str(aid).num(time, 4);
    }
}
