/*
 * Routes scan commands to a WifiScanner on the looper given to it. what 1 calls
 * WifiScanner.access$2000 with false. what 2 calls scan with the Boolean carried in msg.obj, or
 * with false when none is attached. Other codes are ignored.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ScannerHandler extends Handler {
    final WifiScanner scanner;

    public ScannerHandler(WifiScanner wifiScanner, Looper looper) {
        super(looper);
        this.scanner = wifiScanner;
    }

    public void handleMessage(Message msg) {
        boolean disableSavedNetworks = false;
        switch (msg.what) {
            case 1:
                WifiScanner.access$2000(this.scanner, false);
                return;
            case 2:
                WifiScanner wifiScanner = this.scanner;
                if (msg.obj != null) {
                    disableSavedNetworks = ((Boolean) msg.obj).booleanValue();
                }
                wifiScanner.scan(disableSavedNetworks);
                return;
            default:
                return;
        }
    }
}
