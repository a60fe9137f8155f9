package com.weibo.cd.base.action;

/**
 * Handed to a {@link Factor} that has work to do first; the factor reports through it how that
 * work ended.
 */
public interface ChainCallback {

    /**
     * The factor is satisfied now: the chain goes on with the next factor.
     */
    void onContinue();

    /**
     * The chain stops here; its action does not run.
     */
    void onInterrupt();
}
