/*
 * Holds three kinds of setting: static switches read directly by other classes, one lazily created
 * helper bound to the application context, and per-instance fields with plain getters and setters.
 * getInstance is synchronized so that concurrent callers share a single helper.
 * parsePushChannelType and isPushTypeValid turn the channel id from initPushChannel into a type,
 * and init fills the appid from manifest meta-data when none is stored. Fields starting at -1 or
 * null show they were never set; fields starting at false or 0 have no such marker.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.text.TextUtils;

import com.sina.push.utils.AppUtils;
import com.sina.push.utils.LogLevel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

/**
 * The SDK's settings. An instance is PreferenceUtil's in-memory copy of the stored values (-1 or
 * null: not loaded yet); the instance from getInstance is the services' helper, and the static
 * switches are set through PushManager.
 */
public class PushConfig {
    public static boolean logEnabled;
    /**
     * When on, PushCore connects to DebugEndpoint's IP and port.
     */
    public static boolean ipDebuggable;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PushConfig instance;
    private Context context;

    public static synchronized PushConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PushConfig();
            // Keeps the application context, so the shared helper never holds on to the Activity
            // or Service that first asked for it.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Channel id text to channel type: "0" MPS, "1" GX; -1 for anything else.
     */
    public static int parsePushChannelType(String channelId) {
        try {
            // trim lets " 1 " parse. Null or non-numeric text throws and is caught, giving -1; "2"
            // parses but fails isPushTypeValid, so it also gives -1.
            int type = Integer.parseInt(channelId.trim());
            return isPushTypeValid(type) ? type : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isPushTypeValid(int pushChannelType) {
        return pushChannelType == 0 || pushChannelType == 1;
    }

    /**
     * Before the service registers its appid-named receivers: the appid falls back to the app's
     * sinapush_appid meta-data until initPushChannel stores one.
     */
    public void init() {
        PreferenceUtil preferences = PreferenceUtil.getInstance(context);
        // Only fills a null or empty appid, so a value stored by initPushChannel is never
        // replaced. If the meta-data is missing too, whatever the lookup returns is stored.
        if (TextUtils.isEmpty(preferences.getAppid())) {
            preferences.setAppid(AppUtils.Metadata.getString(context, Const.KEY_META_APPID));
        }
    }

    public void recordMpsLog(LogLevel log) {
        // Only writes a log line; nothing is stored.
        LogUtil.info("MPS log: " + log);
    }

    /**
     * Keeps how long the previous service run was active.
     */
    public void recordActiveTime(Context context, int orgType, long startTime, long duration) {
        // Only the duration is stored; orgType and startTime only appear in the log.
        PreferenceUtil.getInstance(context).setMPSDuration(duration);
        LogUtil.info("MPS active: orgType=" + orgType + ", start=" + startTime + ", duration=" + duration + "ms");
    }

    private String aid;
    private String appid;
    private String channelId;
    private String clientUa;
    private String deviceMac;
    private String deviceSerial;
    private String from;
    private String gdid;
    private String gsid;
    private String gwid;
    private String installId;
    private String lang;
    private String lockSchemeData;
    private String packageName;
    private String serviceAction;
    private String uuid;
    private String uid;
    private String version;
    private String wm;
    private int canPushFlag = -1;
    private int commandLoggableFlag = -1;
    private int normalLoggableFlag = -1;
    private int pushChannelType = -1;
    private int netStatus = -1;
    private int pushInit = -1;
    private int orgType = -1;
    private long mpsDuration = -1;
    private long mpsLastActiveTime = -1;
    private long mpsLastConnectTime = -1;
    /**
     * Unlike the other MPS times this one starts at 0, so 0 rather than -1 means never set.
     */
    private long mpsConnectStartTime;
    private long pushLastActiveTime = -1;
    private long pushStartAnchor = -1;
    private long backgroundInactiveTimeout = -1;
    private long screenOffInactiveTimeout = -1;
    private long customHeartbeatInterval = -1;
    private long lastGdidSuccessTime = -1;
    /**
     * These four screen and foreground times also start at 0 rather than -1.
     */
    private long lastScreenOffTime;
    private long lastScreenOnTime;
    private long lastToBackTime;
    private long lastToForthTime;
    /**
     * Every boolean starts false, so false can't be told apart from never set.
     */
    private boolean pushServiceEnabled;
    private boolean proxy;
    private boolean proxyEnabled;
    private boolean alarmWakeup;
    private boolean autoReconnect;
    private boolean background;
    private boolean screenOff;
    private boolean gdidRegisterSuccess;
    private boolean smartHeartbeatEnable;
    private boolean soundAvailable;

    public String getAid() { return aid; }
    public void setAid(String value) { aid = value; }
    public String getAppid() { return appid; }
    public void setAppid(String value) { appid = value; }
    public String getChannelId() { return channelId; }
    public void setChannelId(String value) { channelId = value; }
    public String getClientUa() { return clientUa; }
    public void setClientUa(String value) { clientUa = value; }
    public String getDeviceMac() { return deviceMac; }
    public void setDeviceMac(String value) { deviceMac = value; }
    public String getDeviceSerial() { return deviceSerial; }
    public void setDeviceSerial(String value) { deviceSerial = value; }
    public String getFrom() { return from; }
    public void setFrom(String value) { from = value; }
    public String getGdid() { return gdid; }
    public void setGdid(String value) { gdid = value; }
    public String getGsid() { return gsid; }
    public void setGsid(String value) { gsid = value; }
    public String getGwid() { return gwid; }
    public void setGwid(String value) { gwid = value; }
    public String getInstallId() { return installId; }
    public void setInstallId(String value) { installId = value; }
    public String getLang() { return lang; }
    public void setLang(String value) { lang = value; }
    public String getLockSchemeData() { return lockSchemeData; }
    public void setLockSchemeData(String value) { lockSchemeData = value; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String value) { packageName = value; }
    public String getServiceAction() { return serviceAction; }
    public void setServiceAction(String value) { serviceAction = value; }
    /**
     * The accessors use upper-case UUID while the field is lower-case uuid.
     */
    public String getUUID() { return uuid; }
    public void setUUID(String value) { uuid = value; }
    public String getUid() { return uid; }
    public void setUid(String value) { uid = value; }
    public String getVersion() { return version; }
    public void setVersion(String value) { version = value; }
    public String getWM() { return wm; }
    public void setWM(String value) { wm = value; }
    public int getCanPushFlag() { return canPushFlag; }
    public void setCanPushFlag(int value) { canPushFlag = value; }
    public int getCommandLoggableFlag() { return commandLoggableFlag; }
    public void setCommandLoggableFlag(int value) { commandLoggableFlag = value; }
    public int getNormalLoggableFlag() { return normalLoggableFlag; }
    public void setNormalLoggableFlag(int value) { normalLoggableFlag = value; }
    /**
     * CommandDispatcher stores parsePushChannelType's result here through PreferenceUtil's setter
     * of the same name: 0, 1 or -1.
     */
    public int getPushChannelType() { return pushChannelType; }
    public void setPushChannelType(int value) { pushChannelType = value; }
    /**
     * PushInitializer's network result as an int; -1 until one is stored.
     */
    public int getNetStatus() { return netStatus; }
    public void setNetStatus(int value) { netStatus = value; }
    /**
     * CommandDispatcher sets 1 through PreferenceUtil after a complete init and 0 when the channel
     * is closed.
     */
    public int getPushInit() { return pushInit; }
    public void setPushInit(int value) { pushInit = value; }
    public int getOrgType() { return orgType; }
    public void setOrgType(int value) { orgType = value; }
    public long getMPSDuration() { return mpsDuration; }
    public void setMPSDuration(long value) { mpsDuration = value; }
    public long getMPSLastActiveTime() { return mpsLastActiveTime; }
    public void setMPSLastActiveTime(long value) { mpsLastActiveTime = value; }
    public long getMPSLastConnectTime() { return mpsLastConnectTime; }
    public void setMPSLastConnectTime(long value) { mpsLastConnectTime = value; }
    public long getMPSConnectStartTime() { return mpsConnectStartTime; }
    public void setMPSConnectStartTime(long value) { mpsConnectStartTime = value; }
    public long getPushLastActiveTime() { return pushLastActiveTime; }
    public void setPushLastActiveTime(long value) { pushLastActiveTime = value; }
    public long getPushStartAnchor() { return pushStartAnchor; }
    public void setPushStartAnchor(long value) { pushStartAnchor = value; }
    public long getBackgroundInactiveTimeout() { return backgroundInactiveTimeout; }
    public void setBackgroundInactiveTimeout(long value) { backgroundInactiveTimeout = value; }
    public long getScreenOffInactiveTimeout() { return screenOffInactiveTimeout; }
    public void setScreenOffInactiveTimeout(long value) { screenOffInactiveTimeout = value; }
    /**
     * In milliseconds. PushCore uses it only when it is positive, so -1 or 0 falls back to the
     * server's heartbeat interval.
     */
    public long getCustomHeartbeatInterval() { return customHeartbeatInterval; }
    public void setCustomHeartbeatInterval(long value) { customHeartbeatInterval = value; }
    public long getLastGdidSuccessTime() { return lastGdidSuccessTime; }
    public void setLastGdidSuccessTime(long value) { lastGdidSuccessTime = value; }
    public long getLastScreenOffTime() { return lastScreenOffTime; }
    public void setLastScreenOffTime(long value) { lastScreenOffTime = value; }
    public long getLastScreenOnTime() { return lastScreenOnTime; }
    public void setLastScreenOnTime(long value) { lastScreenOnTime = value; }
    public long getLastToBackTime() { return lastToBackTime; }
    public void setLastToBackTime(long value) { lastToBackTime = value; }
    public long getLastToForthTime() { return lastToForthTime; }
    public void setLastToForthTime(long value) { lastToForthTime = value; }
    public boolean isPushServiceEnabled() { return pushServiceEnabled; }
    public void setPushServiceEnabled(boolean value) { pushServiceEnabled = value; }
    public boolean isProxy() { return proxy; }
    /**
     * The setter is named setIsProxy although the getter is isProxy.
     */
    public void setIsProxy(boolean value) { proxy = value; }
    public boolean isProxyEnabled() { return proxyEnabled; }
    public void setProxyEnabled(boolean value) { proxyEnabled = value; }
    public boolean isAlarmWakeup() { return alarmWakeup; }
    public void setAlarmWakeup(boolean value) { alarmWakeup = value; }
    /**
     * When true, a heartbeat on a closed channel reopens it instead of being skipped.
     */
    public boolean isAutoReconnect() { return autoReconnect; }
    public void setAutoReconnect(boolean value) { autoReconnect = value; }
    public boolean isBackground() { return background; }
    public void setBackground(boolean value) { background = value; }
    public boolean isScreenOff() { return screenOff; }
    public void setScreenOff(boolean value) { screenOff = value; }
    public boolean isGdidRegisterSuccess() { return gdidRegisterSuccess; }
    public void setGdidRegisterSuccess(boolean value) { gdidRegisterSuccess = value; }
    /**
     * Decides which heartbeat alarm PushCore starts after a successful login.
     */
    public boolean isSmartHeartbeatEnable() { return smartHeartbeatEnable; }
    public void setSmartHeartbeatEnable(boolean value) { smartHeartbeatEnable = value; }
    public boolean isSoundAvailable() { return soundAvailable; }
    public void setSoundAvailable(boolean value) { soundAvailable = value; }
}
