package com.weibo.cd.base.action;

/**
 * The work a {@link DelayAction} runs once every one of its factors is satisfied.
 */
public interface Action {

    void execute();
}
