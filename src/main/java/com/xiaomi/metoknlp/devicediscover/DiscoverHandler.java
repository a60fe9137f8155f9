/*
 * Turns handler messages into steps of a DeviceDiscoverer run, holding the discoverer's lock so
 * each step runs alone against its state. what 0 passes a real-IP map to onRealIpResult. what 1
 * resets the run to state 0, cancels any pending real-IP task and starts over. what 3 stores a
 * real IP when one is given and advances the run either way. Other codes are ignored.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

class DiscoverHandler extends Handler {
    final DeviceDiscoverer discoverer;

    DiscoverHandler(DeviceDiscoverer deviceDiscoverer) {
        this.discoverer = deviceDiscoverer;
    }

    public void handleMessage(Message msg) {
        synchronized (this.discoverer.lock) {
            switch (msg.what) {
                case 0:
                    this.discoverer.onRealIpResult((HashMap) msg.obj);
                    break;
                case 1:
                    this.discoverer.state = 0;
                    if (this.discoverer.realIpTask != null) {
                        this.discoverer.realIpTask.cancel(true);
                    }
                    this.discoverer.advanceState();
                    break;
                case 3:
                    if (msg.obj != null) {
                        String host = (String) msg.obj;
                        if (this.discoverer.reporter != null) {
                            this.discoverer.reporter.setRealIp(host);
                        }
                    }
                    this.discoverer.advanceState();
                    break;
            }
        }
    }
}
