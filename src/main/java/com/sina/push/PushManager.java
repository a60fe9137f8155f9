/*
 * Turns public calls into numbered commands, sent as Intents to a push service either by starting
 * the service or by a broadcast limited to this package, through one process-wide instance.
 * initPushChannel stores the appid and channel code that later commands use for their action
 * strings and channel extra, so it should run first; until then channelCode is -1 and string
 * actions end in "null". The static isInit flag gates getGdid, switchUser, close,
 * refreshConnection and reconnectWesync. Several getters and setters skip the service and read or
 * write PreferenceUtil, PushConfig, DebugEndpoint or NotificationLimiter directly.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.push.connection.wesync.WesyncSocketManager;
import com.sina.push.datacenter.PushConfig;
import com.sina.push.packetprocess.NotificationLimiter;
import com.sina.push.task.TaskExecutor;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.DebugEndpoint;
import com.sina.push.utils.PushServiceChecker;
import com.sina.push.utils.AppUtils;

import java.net.Socket;

import javax.net.ssl.TrustManager;

public class PushManager implements IPushMethod {
    private String appid;
    /**
     * Stays -1 until initPushChannel parses params[1]; commands sent earlier, such as
     * setPushLoggable or setStartHB, carry -1 as their channel.
     */
    private int channelCode = -1;
    private static PushManager manager;
    /**
     * Static, so its value survives across getInstance calls; close() is the only method that sets
     * it to false.
     */
    private static boolean isInit;
    private Context mContext;
    private Socket mSocket = null;
    /**
     * Replaced by each getWesyncSocket call, which also stores the socket it creates in mSocket.
     */
    WesyncSocketManager wesyncSocketManager = null;

    private PushManager(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * 获取PushManager单例
     *
     * @param context Context对象
     * @return PushManager对象，该对象只存在一个版本
     */
    public synchronized static PushManager getInstance(Context context) {
        // The context from the first call is kept for the whole process and later contexts are
        // ignored; synchronized stops two threads from creating separate instances.
        if (manager == null) {

            manager = new PushManager(context);
        }
        return manager;
    }

    /**
     * SDK启动服务
     *
     * @param params 可变参数列表（4个或6个），首项为appid，第二项为通道标识
     */
    @Override
    public void initPushChannel(String... params) {
        // 每次初始化设置标志为true
        isInit = true;
        // Only 4 or 6 parameters are accepted; a 5-element array, for example, returns here
        // without storing appid or sending command 500.
        if (params == null || (!(params.length == 4 || params.length == 6))) {
            return;
        }

        appid = params[0];
        channelCode = PushConfig.parsePushChannelType(params[1]);

        if (isInit) {
            // The whole params array, appid and channel string included, is forwarded, so all 4 or
            // 6 values go out under key.command.params.
            sendCommand(mContext, channelCode, 500,
                    params);
        }
    }

    /**
     * 获取gdid
     *
     * @return gdid
     */
    @Override
    public String getGdid() {
        String result = "";
        LogUtil.info("getGdid function is invoked," + "pid" + android.os.Process.myPid());
        LogUtil.info("getGdid function is invoked," + "channelCode" + channelCode);
        LogUtil.info("getGdid function is invoked," + "isInit" + isInit);
        if (isInit) {
            result = PreferenceUtil.getInstance(mContext).getGdid();
        }
        LogUtil.info("getGdid function is invoked, gdid =" + result);
        return result;
    }

    /**
     * 切换用户
     *
     * @param uid 用户UID
     */
    @Override
    public void switchUser(String uid, String gsid) {
        // Both ids are required; a null or empty uid or gsid drops the call without a log.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(gsid)) {
            return;
        }
        if (isInit) {
            LogUtil.info("switchUser startTime:"
                    + System.currentTimeMillis());
            shutDownWesyncConnect();
            // The parameters go out in the order gsid, uid, so index 0 of the sent array is the
            // gsid and index 1 the uid.
            sendCommand(mContext, 0, 603, gsid, uid);
        } else {
            LogUtil.warning(
                    "NO channel exist! build one via openChannel firstly!");
        }
    }

    /**
     * 关闭PUSHSDK
     */
    @Override
    public void close() {
        LogUtil.info("PushManager.close current channel!");
        if (isInit) {
            // Cleared before command 501 is sent, so a second close() without a new init sends
            // nothing.
            isInit = false;
            sendCommand(mContext, channelCode, 501);
        }
    }

    /**
     * 切换厂商
     */
    @Override
    public void switchChannelTo(String... params) {
        // Switching reuses the whole init path, so the same 4-or-6 rule applies and command 500 is
        // sent again with the new channel.
        initPushChannel(params);
    }

    /**
     * 设置是否开启PUSHSDK日志
     */
    @Override
    public void setPushLoggable(boolean enable) {
        LogUtil.info("set push sdk loggable=" + enable);
        sendCommand(mContext, channelCode, 604, String.valueOf(enable));
    }

    /**
     * 发送上行数据给push server
     */
    @Override
    public void sendUploadData(byte[] data) {
        LogUtil.info("Client request to send upload data!");
        LogUtil.info("Client request to send upload data, data:" + data);
        // Null or empty payloads are dropped; a non-empty array goes through the byte[] overload
        // of sendCommand.
        if (data == null || data.length <= 0)
            return;
        sendCommand(mContext, 0, 608, data);
    }

    /**
     * 发送业务数据
     */
    public void sendBusinessData(byte[] data) {
        LogUtil.info("Client request to send Business data, data:" + data);
        if (data == null || data.length <= 0)
            return;
        sendCommand(mContext, 0, 613, data);
    }

    /**
     * 刷新连接接口
     */
    @Override
    public void refreshConnection() {
        LogUtil.info("refresh Socket Connection" + "channelCode=" + channelCode
                + ",isInit=" + isInit);
        // Runs only on channel code 0 after initialisation; any other state just logs a warning.
        if (!(channelCode == 0 && isInit)) {
            LogUtil.warning("Don't support this function");
            return;
        } else {
            sendCommand(mContext, 0, 602);
        }
    }

    public void reconnectWesync() {
        LogUtil.info("reconnect wesync channelCode=" + channelCode
                + ",isInit =" + isInit);
        if (!(channelCode == 0 && isInit)) {
            LogUtil.warning("Don't support this function");
            return;
        } else {
            sendCommand(mContext, 0, 614);
        }
    }

    /**
     * 点击反馈接口
     */
    public void sendClickFeedBack(Intent intent) {
        try {
            // Both extra keys end with the app's "sinapush_appid" metadata value, so only intents
            // tagged for this app are forwarded as command 606. Any exception, such as one from a
            // null intent, is caught and printed rather than thrown.
            if (intent.getBooleanExtra("key.notification.from.sina.mps." + AppUtils.Metadata.getString(mContext, "sinapush_appid"), false)) {
                String content = intent.getExtras().getString("key.notification.data.from.sina.mps." + AppUtils.Metadata.getString(mContext, "sinapush_appid"));
                sendCommand(mContext, 0, 606, content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On the new service, command 500 starts the per-appid service action directly and every other
     * command is broadcast to the adapter action; on the old service every command starts
     * "sina.push.action.service." plus appid. Example: with appid "A", command 604 on the new
     * service becomes a broadcast to "com.sina.new.pushservice.adapter.action.A".
     */
    private void sendCommand(Context context, int channel, int command, String... params) {
        LogUtil.info("sendCmd--->[" + "channel=" + channel
                + ",cmdcode=" + command + "]");

        boolean isNewService = PushServiceChecker.isNewService(mContext);
        Intent mIntent = null;
        String serviceAction = "";
        boolean useBdCast = false;
        if (isNewService) {
            // 500为初始化命令，需直接启动服务，其余命令以广播发送
            if (command != 500) {
                serviceAction = "com.sina.new.pushservice.adapter.action." + appid;
                useBdCast = true;
            } else {
                serviceAction = "sina.push.action.new.service." + appid;
            }
        } else {
            serviceAction = "sina.push.action.service." + appid;
        }
        mIntent = new Intent(serviceAction);
        mIntent.putExtra("key.command.channel", channel);
        mIntent.putExtra("key.command", command);
        // A single parameter is stored as one string under key.command.param, and two or more as a
        // string array under key.command.params; setPushLoggable(true) sends "true" alone, while
        // updateBatteryOpt sends five strings.
        if (params != null && params.length > 0) {
            if (params.length == 1) {
                mIntent.putExtra("key.command.param", params[0]);
            } else {
                mIntent.putExtra("key.command.params", params);
            }
        }
        if (useBdCast) {
            LogUtil.info("PushManager, sendCommand with broadcast, code = " + command);
            // Setting the package limits delivery of the broadcast to receivers in this app.
            mIntent.setPackage(context.getPackageName());
            context.sendBroadcast(mIntent);
        } else {
            AppUtils.startService(context, AppUtils.resolveServiceIntent(context, mIntent));
        }
    }

    /**
     * 发送命令给PushService服务
     */
    private void sendCommand(Context context, int channel, int code, final byte[] data) {
        // Unlike the string overload, the action always ends in "1004" instead of appid, and on
        // the new service only codes 608 and 613 are broadcast while any other code starts the
        // service. The payload is attached under key.command.byteArray only when non-empty.
        String action = "";
        boolean isNewService = PushServiceChecker.isNewService(mContext);
        Intent intent = null;
        boolean useBdCast = false;
        if (isNewService) {
            if (code == 608 || code == 613) {
                action = "com.sina.new.pushservice.adapter.action.1004";
                useBdCast = true;
            } else {
                action = "sina.push.action.new.service.1004";
            }
        } else {
            action = "sina.push.action.service.1004";
        }
        intent = new Intent(action);
        intent.putExtra("key.command.channel", channel);
        intent.putExtra("key.command", code);
        if (data != null && data.length > 0) {
            intent.putExtra("key.command.byteArray", data);
        }

        if (useBdCast) {
            LogUtil.info("PushManager, sendCommand with broadcast, code = " + code);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            AppUtils.startService(context, AppUtils.resolveServiceIntent(context, intent));
        }
    }

    /**
     * 获取gwid
     *
     * @return gwid
     */
    @Override
    public String getGwid() {
        return PreferenceUtil.getInstance(mContext).getGwid();
    }

    /**
     * 获取WesyncSocket对象
     *
     * @return WesyncSocket
     */
    public Socket getWesyncSocket(final String serverAddr, final int serverPort, final TrustManager[] trustManager,
                                  Context context, int isTest) throws Exception {

        long startTime = System.currentTimeMillis();
        wesyncSocketManager = new WesyncSocketManager(context, serverAddr,
                serverPort, trustManager, isTest);
        // Each call builds a new WesyncSocketManager and socket, replacing whatever the two fields
        // held before.
        mSocket = wesyncSocketManager.createSocket();

        LogUtil.info("WesyncSocketManager duration:"
                + (System.currentTimeMillis() - startTime));
        return mSocket;
    }

    /**
     * 关闭PushSdk中与Wesync的连接
     */
    public void shutDownWesyncConnect() {
        // Wraps this manager in a WesyncShutdownTask and hands it to TaskExecutor, so the closing
        // work happens inside that task.
        TaskExecutor.getInstance().execute(new WesyncShutdownTask(this));
    }

    /**
     * 开始或停止HB 线程
     */
    public void setStartHB(boolean isHBStarted) {
        LogUtil.info("set push sdk HBThread start" + isHBStarted);
        sendCommand(mContext, channelCode, 612,
                String.valueOf(isHBStarted));
    }

    public int getPushState() {
        // Maps the stored init state to three results: anything other than 1 gives 0, 1 with the
        // push service not alive gives 1, and 1 with it alive gives 2.
        final int pushSdkState = PreferenceUtil.getInstance(mContext).getPushInit();
        if (pushSdkState == 1) {
            if (!AppUtils.isPushServiceAlive(mContext)) {
                return 1;
            }
        } else {
            return 0;
        }
        return 2;
    }

    public String getAid() {

        return PreferenceUtil.getInstance(mContext).getAid();
    }

    public String getGdidForPlugin() {
        LogUtil.info("getGdid function is invoked,pid" + android.os.Process.myPid());
        String gdid = "";
        try {
            gdid = PreferenceUtil.getInstance(mContext)
                    .getGdid();
            LogUtil.info("getGdidForPlugin function is invoked,gdid =" + gdid);
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
        }
        return gdid;
    }

    @Override
    public void setLogEnabled(boolean logEnabled) {
        PushConfig.logEnabled = logEnabled;
    }

    public void setProxyEnabled(boolean enable) {
        // Does nothing when the stored setting already equals the request; otherwise it shuts the
        // Wesync connection and sends 607 with the server-proxy flag and the new setting as
        // "1"/"0", e.g. supported and enabling gives ["1","1"].
        if (Boolean.compare(PreferenceUtil.getInstance(mContext).isProxyEnabled(), enable) == 0) {
            return;
        }
        shutDownWesyncConnect();
        boolean serverProxySupported = PreferenceUtil.getInstance(mContext).getIsProxy();
        sendCommand(mContext, 0, 607
                , serverProxySupported ? "1" : "0"
                , enable ? "1" : "0");
    }

    public boolean isProxyEnabled() {
        boolean subProxySupported = PreferenceUtil.getInstance(mContext).getIsProxy();
        boolean proxyEnabled = PreferenceUtil.getInstance(mContext).isProxyEnabled();

        // Reports true only when both the stored proxy-support flag and the user setting are true.
        return subProxySupported && proxyEnabled;
    }

    public void setMaxNotificationCount(int count) {
        NotificationLimiter.getInstance(mContext).setMaxNotificationCount(count);
    }

    public void setIPDebuggable(boolean ipDebuggable) {
        PushConfig.ipDebuggable = ipDebuggable;
    }

    public void setDebugIP(String debugIP) {
        // A null address keeps the previous debug IP.
        if (null != debugIP) {
            DebugEndpoint.debugIp = debugIP;
        }
    }

    public void setDebugPort(int debugPort) {
        // Only 1 through Integer.MAX_VALUE - 1 are stored; zero, negative values and MAX_VALUE
        // keep the old port.
        if (debugPort > 0 && debugPort < Integer.MAX_VALUE) {
            DebugEndpoint.debugPort = debugPort;
        }
    }

    public void updateBatteryOpt(boolean batteryOptIgnored, boolean allowWakeup, long IDLEInterval, long NormalInterval, long HalfInterval) {
        // Flags become "1"/"0" and intervals become decimal strings, sent in this fixed order as
        // five params.
        sendCommand(mContext, 0, 619,
                batteryOptIgnored ? "1" : "0",
                allowWakeup ? "1" : "0",
                String.valueOf(IDLEInterval),
                String.valueOf(NormalInterval),
                String.valueOf(HalfInterval));
    }

    public void setAlarmWakeup(boolean wakeupByAlarm) {
        // Written straight to preferences; like the next three setters, it sends no command to the
        // service.
        PreferenceUtil.getInstance(mContext).setAlarmWakeup(wakeupByAlarm);
    }

    public void setAutoReconnect(boolean autoConnect) {
        PreferenceUtil.getInstance(mContext).setAutoReconnect(autoConnect);
    }

    public void setBackgroundInActiveTimeout(long inActiveTimeout) {
        PreferenceUtil.getInstance(mContext).setBackgroundInActiveTimeout(inActiveTimeout);
    }

    public void setCustomHeartbeatInterval(long customHB) {
        PreferenceUtil.getInstance(mContext).setCustomHeartbeatInterval(customHB);
    }

    public String getInstallId() {
        return PreferenceUtil.getInstance(mContext).getInstallId();
    }

    /**
     * trigger background keep alive
     */
    public void triggerBackgroundKeepalive() {
        LogUtil.info("triggerBackgroundKeepAlive");
        // Commands 624 and 625 go out on channel 0 whatever channelCode is, and without checking
        // isInit.
        sendCommand(mContext, 0, 624);
    }

    /**
     * stop background keep alive
     */
    public void stopBackgroundKeepalive() {
        LogUtil.info("stopBackgroundKeepAlive");
        sendCommand(mContext, 0, 625);
    }

}
