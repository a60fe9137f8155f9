package com.sina.push.utils;

/**
 * Loads the gdid through the provider on the task queue, so a later getGdid() finds it cached.
 */
class initCallback implements Runnable {
    private final PreferenceUtil preferences;

    initCallback(PreferenceUtil preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.getGdid();
    }
}
