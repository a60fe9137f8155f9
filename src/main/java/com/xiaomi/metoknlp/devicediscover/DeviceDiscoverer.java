/*
 * Drives one device-discovery run as a state machine from 0 to 4, collecting device details into a
 * DeviceInfoReport and handing its JSON to the context as a DiscoverCallback. start registers a
 * WifiScanner with a ScanListener. DiscoverHandler messages and the real-IP task then call back
 * into onRealIpResult and advanceState, which fill the report in steps: device identifiers and a
 * scan request, then the real-IP request, then the final result. Nothing advances while discovery
 * is disabled in Config.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.xiaomi.metoknlp.Config;
import com.xiaomi.metoknlp.DiscoverCallback;
import com.xiaomi.metoknlp.util.SystemInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceDiscoverer {
    private static String baseUrl;
    private static DeviceDiscoverer instance;
    private Context context;
    Handler handler = new DiscoverHandler(this);
    private ScanListener listener;
    /**
     * DiscoverHandler holds this lock while it handles each message.
     */
    Object lock = new Object();
    DeviceInfoReport reporter = new DeviceInfoReport();
    RealIpTask realIpTask;
    private WifiScanner scanner;
    /**
     * Step of the current run; DiscoverHandler resets it to 0 to start over.
     */
    int state = 0;

    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static DeviceDiscoverer getInstance() {
        if (instance == null) {
            instance = new DeviceDiscoverer();
        }
        return instance;
    }

    /**
     * Takes a map from MAC address to device entry. The local device's entry is stored on its own
     * and the gateway's entry is dropped. The rest become the device list, and the run advances
     * only when at least one other device remains, so a map holding just the gateway leaves the
     * state unchanged.
     */
    void onRealIpResult(HashMap<String, String> realIpResult) {
        if (realIpResult != null) {
            String localMac = DeviceInfoUtil.getLocalMac(this.context);
            if (!(this.reporter == null || localMac == null)) {
                this.reporter.setMac(localMac);
                if (realIpResult.containsKey(localMac)) {
                    this.reporter.setLocalDevice((String) realIpResult.get(localMac));
                }
            }
            localMac = DeviceInfoUtil.getGatewayMac(this.context);
            if (localMac != null && realIpResult.containsKey(localMac)) {
                realIpResult.remove(localMac);
            }
            if (this.reporter != null && realIpResult.size() > 0) {
                this.reporter.setDevices(new ArrayList(realIpResult.values()));
                advanceState();
            }
        }
    }

    private void startRequest() {
        ScanRequester.request(this.context, this.handler, 0);
    }

    private void reportDeviceInfo() {
        String deviceId = DeviceInfoUtil.getDeviceId(this.context);
        String model = DeviceInfoUtil.getIdentifier(this.context, 2);
        String symbol = DeviceInfoUtil.getIdentifier(this.context, 1);
        // The report is filled only when all three identifiers are known. Otherwise it keeps what
        // it held, though advanceState still goes on to the scan request.
        if (!(deviceId == null || model == null || symbol == null || this.reporter == null)) {
            this.reporter.setModel(Build.MODEL).setVersion(SystemInfo.getVersion()).setDeviceId(deviceId).setModelCode(model).setSymbol(symbol).setCurrentSchedule(Schedulers.getCurrent()).setNextSchedule(Schedulers.getNext());
        }
    }

    private void proceed() {
        advanceState();
    }

    private void sendResult() {
        // Sends only once the run has reached state 4. The context given to start must implement
        // DiscoverCallback, or the cast fails.
        if (this.state == 4 && this.reporter != null) {
            ((DiscoverCallback) this.context).onResult(this.reporter.build().toJson().toString());
        }
    }

    private void requestRealIp() {
        this.realIpTask = new RealIpTask(this);
        baseUrl = Config.getInstance().getServerUrl();
        // The server URL is read from Config on each request. The task is kept so a later step or
        // a reset can cancel it.
        this.realIpTask.execute(new String[]{new StringBuffer(baseUrl).append("/api/v2/realip").toString()});
    }

    /**
     * Must run before any state change, since the identifier, MAC and callback lookups all use
     * this context.
     */
    public void start(Context context) {
        this.context = context;
        this.listener = new ScanListener(this);
        this.scanner = new WifiScanner(context);
        this.scanner.register();
        this.scanner.setListener(this.listener);
    }

    public void stop() {
        if (this.scanner != null) {
            this.scanner.unregister();
            this.scanner.release();
            // Nulled so that a second stop, or pauseScan after stop, does nothing.
            this.scanner = null;
        }
        this.listener = null;
    }

    // Each call moves one step on; 4 is the last state.
    void advanceState() {
        // With discovery disabled in Config, the state stays as it is.
        if (Config.getInstance().isDiscoverEnabled()) {
            switch (this.state) {
                case 0:
                    this.state = 1;
                    reportDeviceInfo();
                    if (this.reporter != null) {
                        startRequest();
                        return;
                    }
                    return;
                case 1:
                    this.state = 2;
                    // proceed calls back in, so one call from state 1 passes through 2 to 3 and
                    // starts the real-IP request.
                    proceed();
                    return;
                case 2:
                    this.state = 3;
                    requestRealIp();
                    return;
                case 3:
                    this.state = 4;
                    // The real-IP task is cancelled and dropped once its result has moved the run
                    // to 4.
                    this.realIpTask.cancel(true);
                    this.realIpTask = null;
                    sendResult();
                    return;
                default:
                    return;
            }
        }
    }

    public void pauseScan() {
        if (this.scanner != null) {
            this.scanner.pause();
        }
    }
}
