/*
 * A Runnable that calls stopSelf on the SinaPushNewService it holds each time it runs.
 */
package com.sina.push.service;

class DelayedStopNewTask implements Runnable {
    private final SinaPushNewService service;

    DelayedStopNewTask(SinaPushNewService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopSelf();
    }
}
