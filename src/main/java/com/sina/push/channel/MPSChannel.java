/*
 * Connects a push service to a PushCore connection and turns numbered commands into actions on it.
 * Either service constructor copies the service's context, preferences, config and alarm manager,
 * and leaves the other service field null. start() registers broadcast receivers and alarm
 * actions, builds the core from whichever service is set, then starts it. operate() accepts only
 * commands for channel code 0 and sends each code to a handler that changes channel state, stores
 * settings in preferences, or hands a message to the core. stop() stops and clears the core, then
 * unregisters what start() registered, so start must run before any handler that uses core without
 * a null check.
 */
package com.sina.push.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.core.PushCore;
import com.sina.push.connection.network.status.NetStatus;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.ReverseHeartBeatMessage;
import com.sina.push.message.SmartHeartBeatMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.model.LockScheme;
import com.sina.push.model.SchemeWhiteList;
import com.sina.push.receiver.BackorForgroundReceiver;
import com.sina.push.receiver.BatteryStateReceiver;
import com.sina.push.receiver.ScreenMonitorReceiver;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.AppUtils;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.datacenter.PushConfig;
import com.sina.push.utils.SchemeLauncher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSChannel implements PushChannel {

    /**
     * Null until start() builds it and set back to null by stop(); handlers that check for null
     * quietly do nothing when the channel is stopped.
     */
    private PushCore core = null;
    private Context context;
    private PreferenceUtil preferences;
    private PushConfig pushConfig;
    /**
     * Only one of oldService and newService is set, depending on the constructor; start() uses
     * newService whenever it is non-null.
     */
    private SinaPushService oldService;
    private SinaPushNewService newService;
    private PushAlarmManager alarmManager;
    private BroadcastReceiver backForegroundReceiver;
    private BroadcastReceiver screenMonitorReceiver;
    private BroadcastReceiver batteryStateReceiver;
    /**
     * Each receiver has its own flag, and stop() clears the flag before unregistering. A second
     * stop(), or a stop() after a partial start, then skips receivers that are not registered,
     * which Android would otherwise reject with an IllegalArgumentException.
     */
    private NotifyDeleteReceiver notifyDeleteReceiver;
    private boolean notifyDeleteRegistered = false;
    private boolean screenMonitorRegistered = false;
    private boolean batteryReceiverRegistered = false;
    private boolean backForegroundRegistered = false;
    /**
     * Taken from System.nanoTime() in start(), which is monotonic, so the elapsed times logged in
     * stop() and setChannelState() are not affected by wall-clock changes.
     */
    private long startTimeNanos;
    private final long timeoutNanos = 10000000000L;
    /**
     * Written only when LogUtil.DEBUGB is on: reset in start() and set in stop().
     */
    private volatile boolean closed = false;

    /**
     * Takes its collaborators from the new-style service; oldService stays null, so start() builds
     * the core from this service.
     */
    MPSChannel(SinaPushNewService newService) {
        this.newService = newService;
        context = newService.getApplicationContext();
        preferences = this.newService.getPreferenceUtil();
        pushConfig = this.newService.getUtils();
        alarmManager = this.newService.getAlarmManager();

    }

    /**
     * Same wiring as the other constructor, but from the old-style service; newService stays null.
     */
    MPSChannel(SinaPushService service) {
        this.oldService = service;
        context = this.oldService.getApplicationContext();
        preferences = this.oldService.getPreferenceUtil();
        pushConfig = this.oldService.getUtils();
        alarmManager = this.oldService.getAlarmManager();
    }

    @Override
    public void start() {
        LogUtil.info("初始化MPS通道...");
        if (LogUtil.DEBUGB) {
            closed = false;
        }
        // Resets the reference point for the duration logs in stop() and setChannelState().
        startTimeNanos = System.nanoTime();
        notifyDeleteReceiver = new NotifyDeleteReceiver();
        IntentFilter notifyFilter = new IntentFilter();
        // The action is suffixed with the app id, so the receiver only gets deletion broadcasts
        // meant for this app; NotifyDeleteReceiver builds the same string to check the action.
        notifyFilter.addAction("com.sina.notification.delete.action." + preferences.getAppid());
        context.registerReceiver(notifyDeleteReceiver, notifyFilter);
        notifyDeleteRegistered = true;
        // Registers the heartbeat and task-running actions with the alarm manager before any alarm
        // is set; stop() cancels all of them through cancelAll().
        alarmManager.register("com.sina.heartbeat.action." + preferences.getAppid());
        alarmManager.register("com.sina.pushtask.isruning.action." + preferences.getAppid());
        // Uses elapsedRealtime, which keeps counting during deep sleep, so the first firing is
        // 600000 ms (ten minutes) from now and then repeats every ten minutes as alarm type 5.
        long triggerTime = SystemClock.elapsedRealtime() + 600000L;
        alarmManager.setAlarm(5, 600000L, triggerTime);
        // The core is built only after receivers and alarms for deletion and heartbeat are set up,
        // so it is in place before the alarm first fires ten minutes later.
        if (this.newService != null) {
            this.core = new PushCore(this.newService);
        } else {
            this.core = new PushCore(oldService);
        }
        LogUtil.info("MPS通道缓存Gdid值:" + this.preferences.getGdid());

        // regist lcd screen on/off receiver
        this.screenMonitorReceiver = new ScreenMonitorReceiver();
        IntentFilter screenMonitorFilter = new IntentFilter();
        screenMonitorFilter.addAction("android.intent.action.SCREEN_ON");
        screenMonitorFilter.addAction("android.intent.action.SCREEN_OFF");
        this.context.registerReceiver(this.screenMonitorReceiver, screenMonitorFilter);

        // regist battery plug receiver
        this.batteryStateReceiver = new BatteryStateReceiver();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        batteryFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        this.context.registerReceiver(this.batteryStateReceiver, batteryFilter);
        batteryReceiverRegistered = true;
        // The background/foreground receiver is registered only inside the Weibo app, so
        // backForegroundReceiver stays null elsewhere and stop() skips it.
        if (AppUtils.isWeiboApp(this.context)) {
            //regist sina weibo foregroud|background receiver
            backForegroundReceiver = new BackorForgroundReceiver();
            IntentFilter backForegroundFilter = new IntentFilter();
            backForegroundFilter.addAction("com.sina.weibo.action.BACK_TO_BACKGROUND");
            backForegroundFilter.addAction("com.sina.weibo.action.BACK_TO_FORGROUND");
            context.registerReceiver(backForegroundReceiver, backForegroundFilter);
            backForegroundRegistered = true;
        }
        // This flag covers the screen receiver registered above; it is set only after the optional
        // Weibo registration.
        screenMonitorRegistered = true;
        // Started last, after every receiver and alarm action is in place.
        core.start();
    }

    @Override
    public void stop() {
        // The core is stopped and cleared first, so commands arriving during teardown hit the null
        // checks in the handlers.
        if (core != null) {
            this.core.stop();
            this.core = null;
        }
        if (notifyDeleteReceiver != null) {
            if (notifyDeleteRegistered) {
                notifyDeleteRegistered = false;
                this.context.unregisterReceiver(this.notifyDeleteReceiver);
            }
        }

        if (alarmManager != null) {
            // Cancels every alarm, including the repeating type 5 alarm set in start() and the
            // heartbeat alarms re-armed later.
            alarmManager.cancelAll();
        }

        if (screenMonitorReceiver != null) {
            if (screenMonitorRegistered) {
                screenMonitorRegistered = false;
                this.context.unregisterReceiver(this.screenMonitorReceiver);
            }
        }

        if (batteryStateReceiver != null) {
            if (batteryReceiverRegistered) {
                batteryReceiverRegistered = false;
                this.context.unregisterReceiver(this.batteryStateReceiver);
            }
        }

        if (backForegroundReceiver != null) {
            if (backForegroundRegistered) {
                backForegroundRegistered = false;
                this.context.unregisterReceiver(this.backForegroundReceiver);
            }
        }

        // Nanoseconds divided by 1000000 give milliseconds; for example, 5,000,000,000 ns gives
        // 5000 ms, which is logged because it falls between 3 s and one hour.
        long timeout = (System.nanoTime() - startTimeNanos) / 1000000;
        if (timeout > 3000L && timeout < 3600000) {
            LogUtil.info("MPS quit, duration= " + timeout + "ms");
        }
        if (LogUtil.DEBUGB) {
            this.closed = true;
        }
    }

    @Override
    public void operate(Command cmd) {
        // Drops null commands and any command whose channel code is not 0, before reading the
        // command code.
        if (cmd == null || !isValidChannel(cmd.getChannelCode())) {
            return;
        }
        int cmdCode = cmd.getCmdCode();
        LogUtil.debug("mpschannel.operate:cmdCode=" + cmdCode);
        // Codes are the command codes named in the log lines; the three booleans passed to
        // setChannelState go to the core in order as connect, init and force.
        switch (cmdCode) {
            case 505: {
                LogUtil.info("MPSChannel CMD_CONNECTIVITY_CHANGED");
                onConnectivityChanged();
                break;
            }
            case 600: {
                // heartbeat alarm fired
                onHeartbeatAlarm();
                break;
            }
            case 603: {
                LogUtil.info("MPSChannel CMD_SWITCH_USER!");
                switchUser(cmd);
                break;
            }
            case 602: {
                // Code 602 passes all three flags as false.
                setChannelState(false, false, false);
                break;
            }
            case 605: {
                // screen turned on
                onScreenChanged(true);
                updateLastToBackTime();
                setChannelState(false, false, true);
                startWeibo();
                break;
            }
            case 610: {
                LogUtil.info("MPSChannel CMD_CHANNEL_CONNECTED!");
                // Channel connected: connect and force are true, init is false.
                setChannelState(true, false, true);
                break;
            }
            case 607: {
                triggerProxy(cmd);
                break;
            }
            case 604: {
                setNormalLoggable(cmd);
                break;
            }
            case 601: {
                LogUtil.info("短连接暂不支持");
                break;
            }
            case 606: {
                sendClickFeedback(cmd.getParam());
                break;
            }
            case 608: {
                sendUploadData(cmd);
                break;
            }
            case 611: {
                LogUtil.info("MPSChannel CMD_CHANNEL_STATE!");
                fillChannelState(cmd);
                break;
            }
            case 612: {
                LogUtil.info("MPSChannel CMD_CHANNEL_HB");
                handleChannelHeartbeat(cmd);
                break;
            }
            case 613: {
                LogUtil.info("MPSChannel CMD_SEND_BUSINESS_DATA");
                sendBusinessData(cmd);
                break;
            }
            case 614: {
                LogUtil.info("MPSChannel CMD_RECONNECT_WESYNC");
                // Reconnect request: the only case that sets all three flags to true.
                setChannelState(true, true, true);
                break;
            }
            case 615: {
                LogUtil.info("MPSChannel CMD_SEND_HEARTBEAT_DATA");
                sendHeartbeatData(cmd);
                break;
            }
            case 616: {
                LogUtil.info("MPSChannel CMD_SEND_CLICK_FEEDBACK_DATA");
                sendClickFeedbackData(cmd);
                break;
            }
            case 617: {
                LogUtil.info("MPSChannel CMD_SEND_DELETE_FEEDBACK_DATA");
                sendDeleteFeedbackData(cmd);
                break;
            }
            case 618: {
                LogUtil.info("MPSChannel CMD_SCREEN_OFF");
                onScreenChanged(false);
                break;
            }
            case 619:
                LogUtil.info("MPSChannel CMD_SEND_DELETE_FEEDBACK_DATA");
                updateBatteryOptions(cmd);
                break;
            case 620: {
                LogUtil.info("MPSChannel CMD_BACK_AND_FORTH_CHANGED");
                // After a background/foreground change, a forced state update is sent only when
                // preferences say the app is now in the foreground.
                if (!preferences.isBackground()) {
                    setChannelState(false, false, true);
                }
                break;
            }
            case 621: {
                LogUtil.info("MPSChannel CMD_TRIGGER_SMART_HEARTBEAT");
                onSmartHeartbeatAlarm();
                break;
            }
            case 622: {
                LogUtil.info("MPSChannel CMD_SEND_REVERSE_HEARTBEAT_FB_DATA");
                sendReverseHeartbeatData(cmd);
                break;
            }
            case 623: {
                LogUtil.info("MPSChannel CMD_SEND_SMART_HEARTBEAT_DATA");
                sendSmartHeartbeatData(cmd);
                break;
            }
            // Any other code causes a connect request, but only when the stored network status is
            // known.
            default: {
                if (preferences.getNetStatus() != NetStatus.UNKNOW) {
                    setChannelState(true, false, false);
                }
                break;
            }
        }
    }

    /**
     * 记录最近切到后台的时间
     */
    private void updateLastToBackTime() {
        // Uses wall-clock milliseconds, unlike the heartbeat alarms, which use elapsedRealtime.
        long now = System.currentTimeMillis();
        preferences.setLastToBackTime(now);
    }

    /**
     * 更新电池优化配置
     */
    private void updateBatteryOptions(Command cmd) {
        // Expects exactly five params. The first two are flags that are true only for "1"; the
        // last three are numbers that become -1 when they do not parse. For example,
        // {"1","0","300","abc","60000"} stores wakeup true, reconnect false, background 300,
        // screen-off -1 and heartbeat interval 60000.
        String[] params = cmd.getParams();
        if (params.length != 5) {
            return;
        }

        boolean isAlarmWakeup = params[0].equals("1");
        preferences.setAlarmWakeup(isAlarmWakeup);

        boolean isAutoReconnect = params[1].equals("1");
        preferences.setAutoReconnect(isAutoReconnect);

        long backgroundTime;
        try {
            backgroundTime = Long.valueOf(params[2]);
        } catch (NumberFormatException e) {
            backgroundTime = -1;
        }
        preferences.setBackgroundInActiveTimeout(backgroundTime);

        long screenOffTime;
        try {
            screenOffTime = Long.valueOf(params[3]);
        } catch (NumberFormatException e) {
            screenOffTime = -1;
        }
        preferences.setScreenOffInActiveTimeout(screenOffTime);

        long customHBInterval;
        try {
            customHBInterval = Long.valueOf(params[4]);
        } catch (NumberFormatException e) {
            customHBInterval = -1;
        }
        preferences.setCustomHeartbeatInterval(customHBInterval);

        LogUtil.info("updateBatteryOpt, isAlarmWakeup = " + isAlarmWakeup + ", isAutoReconnect = " + isAutoReconnect
                + ", screenOffTime = " + screenOffTime + ", backgroundTime = " + backgroundTime
                + ", customHBInterval = " + customHBInterval);
    }

    private void sendBusinessData(Command cmd) {
        // The command's extra must be a BusinessMessage, or the cast throws; core is used without
        // a check, so this needs a started channel.
        BusinessMessage msg = (BusinessMessage) cmd.getExtra();
        core.sendBusinessMessage(msg);
    }

    private void handleChannelHeartbeat(Command cmd) {
        try {
            // parseBoolean is true only for "true" in any letter case and false for null; the
            // catch also swallows anything the core throws.
            boolean isHeartbeat = Boolean.parseBoolean(cmd.getParam());
            if (this.core != null) {
                this.core.onChannelHeartbeat(isHeartbeat);
            }
        } catch (Exception e) {
        }
    }

    private void fillChannelState(Command cmd) {
        if (this.core != null) {
            // Writes the answer back into the command, "1" when the core reports state 1 and "0"
            // otherwise; the caller reads it from cmd after operate returns. Without a core, the
            // param is left unchanged.
            int channelState = this.core.getChannelState();
            if (channelState == 1) {
                cmd.setParam("1");
            } else {
                cmd.setParam("0");
            }
        }
    }

    private void sendUploadData(Command cmd) {
        // As with the other send handlers, the extra must be of the matching message type and core
        // must already exist.
        UploadMessage uploadMessage = (UploadMessage) cmd.getExtra();
        core.sendUploadMessage(uploadMessage);
        LogUtil.info("Wesync上传数据:" + uploadMessage);
    }

    private void sendHeartbeatData(Command cmd) {
        HeartBeatMessage msg = (HeartBeatMessage) cmd.getExtra();
        this.core.sendHeartBeatMessage(msg);
        LogUtil.info("上传心跳数据:" + msg);
    }

    private void sendClickFeedbackData(Command cmd) {
        ClickFeedBackMessage msg = (ClickFeedBackMessage) cmd.getExtra();
        this.core.sendClickFeedBackMessage(msg);
        LogUtil.info("上传点击反馈数据:" + msg);
    }

    private void sendDeleteFeedbackData(Command cmd) {
        DeleteFeedBackMessage msg = (DeleteFeedBackMessage) cmd.getExtra();
        this.core.sendDeleteFeedBackMessage(msg);
        LogUtil.info("上传删除反馈数据:" + msg);
    }

    private void sendReverseHeartbeatData(Command cmd) {
        ReverseHeartBeatMessage msg = (ReverseHeartBeatMessage) cmd.getExtra();
        this.core.sendReverseHeartBeatMessage(msg);
        LogUtil.info("上传反向心跳反馈数据:" + msg);
    }

    private void sendSmartHeartbeatData(Command cmd) {
        SmartHeartBeatMessage msg = (SmartHeartBeatMessage) cmd.getExtra();
        this.core.sendSmartHeartBeatMessage(msg);
        LogUtil.info("上传智能心跳数据:" + msg);
    }

    private void triggerProxy(Command cmd) {
        LogUtil.info("MPSChannel CMD_CHANGE_PROXY_ACTION");
        String[] params = cmd.getParams();
        // Needs exactly two params; each is true only when it is the string "1", so "true" or
        // "yes" count as false.
        if (params.length != 2) {
            return;
        }

        String isProxy = params[0];
        LogUtil.info("triggerProxy isProxy =" + isProxy);

        String isProxyEnabled = params[1];
        LogUtil.info("triggerProxy isProxyEnabled =" + isProxyEnabled);

        this.core.setProxy("1".equals(isProxy) ? true : false, "1".equals(isProxyEnabled) ? true : false);
    }

    private void setChannelState(boolean connect, boolean init, boolean force) {
        // Without a core the state change is skipped, but the running duration is still logged
        // when it falls between 3 s and one hour.
        if (this.core != null) {
            this.core.setChannelState(connect, init, force);
        }
        long timeout = (System.nanoTime() - startTimeNanos) / 1000000;
        if (timeout > 3000L && timeout < 3600000) {
            LogUtil.info("MPS running, duration= " + timeout + "ms");
        }

    }

    private void setNormalLoggable(Command cmd) {
        try {
            // Any value other than "true" in some letter case turns normal logging off.
            boolean normalLoggingable = Boolean.parseBoolean(cmd.getParam());
            preferences.setNormalLoggableFlag(normalLoggingable);
        } catch (Exception e) {
        }
    }

    private void switchUser(Command cmd) {
        String[] cmdParams = cmd.getParams();
        LogUtil.debug("mpschannel.operate:cmdParams=" + AppUtils.arrayToString(cmdParams));
        // gsid and uid are stored only when exactly two params arrive, but the user-changed flag
        // and reconnect below happen either way when a core exists.
        if (cmdParams != null && cmdParams.length == 2) {
            this.preferences.setGsid(cmdParams[0]);
            this.preferences.setUid(cmdParams[1]);
        }

        if (this.core != null) {
            this.core.setUserChanged(true);
            this.core.reconnect();
        }
    }

    private void onConnectivityChanged() {
        if (this.core == null) {
            return;
        }
        // The network is refreshed before the connected check, so the check sees the new
        // connectivity; heartbeats restart only when connected, smart or normal according to the
        // preference.
        this.core.refreshNetwork();
        boolean connected = this.core.isConnected();
        if (connected) {
            if (preferences.isSmartHeartbeatEnable()) {
                this.core.getHeartbeatManager().startSmartHeartbeat();
            } else {
                this.core.getHeartbeatManager().startHeartbeat();
            }
        }
    }

    private void sendClickFeedback(String msgId) {
        // Seconds since the epoch, truncated to int, are passed as the third argument; for
        // example, 12,345 ms gives 12.
        int state = (int) (System.currentTimeMillis() / 1000);
        ClickFeedBackMessage feedbackItem = new ClickFeedBackMessage(msgId, this.preferences.getAid(), state);
        this.core.sendClickFeedBackMessage(feedbackItem);
        LogUtil.info("已经发送点击反馈");
    }

    /**
     * Only channel code 0 is accepted; every other code is logged as an error and rejected.
     */
    private boolean isValidChannel(int channel) {
        LogUtil.debug("mpschannel.operate:cmdChannelCode=" + channel);
        switch (channel) {
            case 0:
                return true;
            default:
                LogUtil.error("cmdChannelCode invalid, current channel= 0");
                return false;
        }
    }

    private void onHeartbeatAlarm() {

        // The alarm may still fire after stop() cleared core, so it is ignored then.
        if (this.core == null) {
            return;
        }
        // The interval is read before the heartbeat is sent and is then used to schedule the next
        // alarm.
        long interval = this.core.getHeartbeatManager().getHeartbeatInterval();
        LogUtil.info("Alarm HB: interval " + interval);
        long lastActiveTime = this.core.getHeartbeatManager().getLastActiveTime();
        LogUtil.info("Alarm HB: lastActive " + lastActiveTime);
        LogUtil.info("Alarm HB: current1 " + SystemClock.elapsedRealtime());
        LogUtil.info("Alarm HB: current2 " + System.currentTimeMillis());

        long curTime = SystemClock.elapsedRealtime();
        LogUtil.info("Alarm HB: curElapsedRealTime " + curTime);
        LogUtil.info("current-lastActive= " + (curTime - lastActiveTime) + "ms");
        if (this.core != null) {
            LogUtil.info("Alarm HB: sent!");
            this.core.triggerHeartbeat();
            // The type 2 alarm is cancelled before it is re-armed, so a single alarm exists with a
            // new trigger time.
            alarmManager.cancelAlarm(2);

            boolean isBatteryOpt = preferences.isTriggerInActive();
            if (isBatteryOpt) {
                LogUtil.info("BatteryOpt: trigger inactive operation when onTriggerHB");
            }

            // Re-arms one interval from now unless battery optimisation asks for inactive mode. In
            // that mode no next alarm is set, so alarm-driven heartbeats stop until the alarm is
            // set again. For example, an interval of 270000 gives a trigger at elapsedRealtime +
            // 270000.
            if (!this.alarmManager.containsAlarm(2) && !isBatteryOpt) {
                long nextTriggerTimeMs = SystemClock.elapsedRealtime() + interval;
                this.alarmManager.setAlarm(2, interval, nextTriggerTimeMs);
                LogUtil.info("no ALARM_TYPE_HEARTBEAT, add it! heartBeatActiveInteval:" + interval);
            }
        }
    }

    private void onSmartHeartbeatAlarm() {
        if (this.core != null) {
            // Unlike the normal heartbeat, the smart heartbeat is sent first and the interval is
            // read afterward, so any interval change made while sending is used for the next
            // alarm.
            this.core.triggerSmartHeartbeat();
            long interval = this.core.getHeartbeatManager().getSmartHeartbeatInterval();
            alarmManager.cancelAlarm(3);

            boolean isBatteryOpt = preferences.isTriggerInActive();
            if (isBatteryOpt) {
                LogUtil.info("BatteryOpt: trigger inactive operation when onTriggerHB");
            }

            // Same re-arm rule as the normal heartbeat, but for alarm type 3 and the smart
            // interval.
            if (!this.alarmManager.containsAlarm(3) && !isBatteryOpt) {
                long nextTriggerTimeMs = SystemClock.elapsedRealtime() + interval;
                this.alarmManager.setAlarm(3, interval, nextTriggerTimeMs);
                LogUtil.info("no ALARM_TYPE_SMART_HEARTBEAT, add it! heartBeatActiveInteval:" + interval);
            }
        }
    }

    private void onScreenChanged(boolean screenOn) {
        if (screenOn) {
            preferences.getMPSLog().onScreenOn();
            preferences.setLastScreenOnTime(System.currentTimeMillis());
        } else {
            preferences.getMPSLog().onScreenOff();
            preferences.setLastScreenOffTime(System.currentTimeMillis());
        }
        // Stores the inverse of screenOn, so the screen-off flag always matches the most recent
        // event.
        preferences.setScreenOff(!screenOn);
    }

    /**
     * 锁屏启动微博schem
     */
    private void startWeibo() {
        // A pending lock scheme is acted on only inside the Weibo app and only when SchemeLauncher
        // reports it can launch; otherwise the stored data stays for a later screen-on.
        if (!AppUtils.isWeiboApp(context)) {
            return;
        }
        if (!SchemeLauncher.isAvailable(context)) {
            return;
        }
        String schemeJson = preferences.getLockSchemeData();
        LogUtil.info("localpushservice startweibo >>  schemeJson" + schemeJson);
        // An empty string means no scheme is pending; clearLockScheme() writes exactly that.
        if (TextUtils.isEmpty(schemeJson)) {
            return;
        } else {
            LockScheme lockScheme = parseLockScheme(schemeJson);
            if (lockScheme == null) {
                LogUtil.info("localpushservice startweibo >> locakschemme=null");
                return;
            }
            LogUtil.info("localpushservice startweibo >>  thistime" + System.currentTimeMillis() / 1000);
            LogUtil.info("localpushservice startweibo >> scheme" + lockScheme.getScheme());
            LogUtil.info("localpushservice startweibo >> startTime" + lockScheme.getStartTime());
            LogUtil.info("localpushservice startweibo >>  endTime" + lockScheme.getEndTime());
            long startTime = lockScheme.getStartTime();
            long endTime = lockScheme.getEndTime();
            long now = System.currentTimeMillis() / 1000;

            SchemeWhiteList wl = lockScheme.getWhiteList();
            // parseLockScheme always sets a whitelist, so these lists are non-null for any parsed
            // scheme.
            ArrayList<String> fromWhiteList = wl.getFromList();
            ArrayList<String> wmWhiteList = wl.getWmList();
            LogUtil.info("localpushservice startweibo >> wmWhiteList" + wmWhiteList.toString());
            LogUtil.info("localpushservice startweibo >> From size" + wmWhiteList.size());
            LogUtil.info("localpushservice startweibo >> From" + fromWhiteList.toString());
            LogUtil.info("localpushservice startweibo >> From size" + fromWhiteList.size());
            String localScheme = lockScheme.getScheme();
            // A zero start or end time means there is no usable window, so the stored scheme is
            // dropped without launching.
            if (startTime == 0 || endTime == 0) {
                // no start or end time, just clear the lock scheme
                clearLockScheme();
            } else if ((startTime <= now) && (now <= endTime)) {
                if (fromWhiteList.size() > 0) {
                    LogUtil.info("localpushservice startweibo >> From size>0");
                    if (fromWhiteList.contains(preferences.getFrom())) {
                        if (wmWhiteList.size() > 0) {
                            LogUtil.info("localpushservice startweibo >> wm size>0");
                            if (wmWhiteList.contains(preferences.getWM())) {
                                launchScheme(localScheme);
                            }
                        } else {
                            LogUtil.info("no wm");
                            launchScheme(localScheme);
                        }
                    }
                } else {
                    LogUtil.info("no from");
                    if (wmWhiteList.size() > 0) {
                        if (wmWhiteList.contains(preferences.getWM())) {
                            launchScheme(localScheme);
                        }
                    } else {
                        LogUtil.info("no wm no from");
                        launchScheme(localScheme);
                    }
                }
            } else {
                // 不在起始时间，直接清理数据
                clearLockScheme();
            }
        }
    }

    private LockScheme parseLockScheme(String schemeJson) {

        try {
            JSONObject jsonObject = new JSONObject(schemeJson);
            LockScheme lockScheme = new LockScheme();
            // optLong gives 0 and optString gives an empty string when the key is missing, which
            // leads to the clear-without-launch and skip-launch paths later.
            long startTime = jsonObject.optLong("starttime");
            long endTime = jsonObject.optLong("endtime");
            String httpAndroidScheme = jsonObject.optString("scheme");
            JSONObject whitelist = jsonObject.getJSONObject("whitelist");
            // getJSONObject and getJSONArray throw a JSONException when the key is missing or has
            // the wrong type, so this catch handles it and no scheme is returned.
            JSONArray wmArray = whitelist.getJSONArray("wm");
            JSONArray fromArray = whitelist.getJSONArray("from");
            ArrayList<String> wmList = new ArrayList<>();
            ArrayList<String> fromList = new ArrayList<>();
            for (int i = 0; i < wmArray.length(); i++) {
                // optString turns non-string elements into their string form, so numeric entries
                // still match as text.
                wmList.add(wmArray.optString(i));
            }
            for (int i = 0; i < fromArray.length(); i++) {
                fromList.add(fromArray.optString(i));

            }
            SchemeWhiteList schemeWhiteList = new SchemeWhiteList();
            schemeWhiteList.setWmList(wmList);
            schemeWhiteList.setFromList(fromList);
            // Times are copied only for a valid window where both are positive and end is after
            // start; otherwise the LockScheme keeps its own values.
            if (startTime > 0 && endTime > 0 && endTime > startTime) {
                lockScheme.setStartTime(startTime);
                lockScheme.setEndTime(endTime);
            }

            // An empty scheme is not copied, and launchScheme skips launching for it.
            if (!TextUtils.isEmpty(httpAndroidScheme)) {
                lockScheme.setScheme(httpAndroidScheme);
            }
            lockScheme.setWhiteList(schemeWhiteList);
            return lockScheme;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void launchScheme(String scheme) {
        if (!TextUtils.isEmpty(scheme)) {
            SchemeLauncher.launch(context, scheme);
        }
        // The stored scheme is cleared even when the scheme is empty, so each pending scheme is
        // acted on at most once.
        clearLockScheme();
    }

    private void clearLockScheme() {
        // The empty string is the no-scheme marker that startWeibo() checks first.
        preferences.setLockSchemeData("");
    }

    /**
     * 通知侧滑广播接收
     */
    private class NotifyDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                LogUtil.info("NotifyDeleteReceiver onReceive , action: " + intent.getAction());
                String action = intent.getAction();
                // Rebuilt from the same app-id-suffixed string as the filter in start(), so
                // broadcasts for other actions are ignored.
                String deleteAction = "com.sina.notification.delete.action." + preferences.getAppid();

                if (deleteAction.equals(action)) {
                    LogUtil.debug("onReceive deleteAction:" + deleteAction);
                    // The message id is read from an extra whose key is also suffixed with the app
                    // id; if it is missing, msgID is null and is still sent.
                    String msgID = intent.getStringExtra("key.notification.data.from.sina.mps." + preferences.getAppid());
                    LogUtil.info("NotifyDeleteReceiver onReceive ,msgID: " + msgID);
                    int state = (int) (System.currentTimeMillis() / 1000);
                    DeleteFeedBackMessage msg = new DeleteFeedBackMessage(msgID, preferences.getAid(), state);
                    // The catch covers any failure here, including a missing core, so the
                    // broadcast callback never throws.
                    core.sendDeleteFeedBackMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
