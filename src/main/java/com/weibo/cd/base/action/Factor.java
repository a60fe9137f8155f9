package com.weibo.cd.base.action;

/**
 * A condition of a {@link DelayAction}, for example "logged in".
 */
public interface Factor {

    /**
     * True when the condition already holds, so the chain passes on without doAction.
     */
    boolean isValid();

    /**
     * Works towards the condition (for example opens the login page) and later tells the callback
     * whether the chain may go on.
     */
    void doAction(ChainCallback callback);
}
