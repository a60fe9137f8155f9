package com.sina.push.message;

/**
 * Feedback that a notification was swiped away (type 21): message id, aid, time in seconds.
 */
public class DeleteFeedBackMessage extends BaseMessage {
    public DeleteFeedBackMessage(String msgId, String aid, int time) {
        super(21);
        str(msgId).str(aid).num(time, 4);
    }
}
