package com.sina.push;

/**
 * Closes the wesync socket PushManager opened, off the caller's thread.
 */
class WesyncShutdownTask implements Runnable {
    private final PushManager manager;

    WesyncShutdownTask(PushManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.wesyncSocketManager != null) {
            manager.wesyncSocketManager.shutdown();
        }
    }
}
