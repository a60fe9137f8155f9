/*
 * A Runnable that calls stopSelf on the SinaPushService it holds each time it runs.
 */
package com.sina.push.service;

class DelayedStopTask implements Runnable {
    private final SinaPushService service;

    DelayedStopTask(SinaPushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopSelf();
    }
}
