/*
 * Central store for the push client's shared settings and identifiers. A lazily created singleton
 * keeps each value cached in a PushConfig object and persists it elsewhere. Most values go to
 * PushPreferences under PREFERENCES_NAME. Gdid and appid go through ProviderUtil, gsid and aid are
 * encrypted with DesCipher before storage, and net status is a single byte in the "filelock" file.
 * The constructor runs initialize, which fills the cache. Later getters treat null or -1 in the
 * cache as "not loaded yet" and read the backing store. Most setters ignore empty or unchanged
 * input and update both the cache and the store.
 */
package com.sina.push.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sina.push.task.TaskExecutor;
import com.sina.push.connection.network.status.NetStatus;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;
import com.sina.push.datacenter.PushConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.UUID;

/**
 * 不要把商业逻辑放到这里!
 * 这里只存取共有的数据.
 */
public final class PreferenceUtil {
	/**
	 * Also passed to the DesCipher constructor, so renaming it changes both the preferences store
	 * that is opened and how the cipher is built.
	 */
	public static final String PREFERENCES_NAME = "sina_push_pref";
	/**
	 * In-memory cache that the getters read before any store. Null or -1 fields mean "not loaded
	 * yet".
	 */
	PushConfig config;
	private PushPreferences mPref;
	Context mContext;
	ProviderUtil mProviderUtil;

	/**
	 * Static and assigned in the constructor. It mirrors appid, gdid, aid, net status, start
	 * anchor and the battery-optimisation flag as they are set.
	 */
	public static LogLevel mLog;

	private static PreferenceUtil instance;

	private DesCipher desCipher;

	/**
	 * Synchronized so that concurrent first calls build only one instance. The first caller's
	 * context is kept, and contexts passed on later calls are ignored.
	 */
	public static synchronized PreferenceUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceUtil(context);
		}
		return instance;
	}

	private PreferenceUtil(Context context) {
		// Activity and Service contexts are swapped for the application context so the long-lived
		// singleton keeps no component. Any other context type is stored as given.
		if (context instanceof Activity || context instanceof android.app.Service) {
			context = context.getApplicationContext();
		}
		mContext = context;
		mLog = new LogLevel();
		// Must come after mContext is assigned, because getisIgnoringBatteryOptimizations reads
		// it.
		mLog.setIgnoringBatteryOptimizations(getisIgnoringBatteryOptimizations());
		mPref = PushPreferences.getInstance(context, PREFERENCES_NAME, Context.MODE_PRIVATE);
		mProviderUtil = new ProviderUtil(context);
		config=new PushConfig();
		desCipher=new DesCipher(PREFERENCES_NAME);
		// Runs last because it needs mPref, mProviderUtil, config and desCipher to exist.
		initialize();
	}

	/**
	 * 从偏好设置与设备信息中加载数据到 config
	 */
	public void initialize() {
		config.setPackageName(mContext.getPackageName());
		config.setClientUa(AppUtils.getClientUa(mContext));
		config.setLang(AppUtils.getLang(mContext));
		config.setDeviceMac(AppUtils.getDeviceMac(mContext));
		config.setDeviceSerial(AppUtils.getDeviceSerial(mContext));
		// Set to 0, not -1, so getCanPushFlag returns 0 without reading "key.can_push" until
		// setCanPushFlag stores another value.
		config.setCanPushFlag(0);
		config.setChannelId(mPref.getString("key.channnelid",""));
		// Derived from the channel id loaded on the previous line, so these two lines must stay in
		// this order.
		config.setPushChannelType(PushConfig.parsePushChannelType(config.getChannelId()));
		config.setCommandLoggableFlag(mPref.getInt("key.command.loggable",2));
		config.setFrom(mPref.getString("key.from",""));
		config.setNormalLoggableFlag(mPref.getInt("key.normal.loggable",0));
		config.setPushServiceEnabled(mPref.getBoolean("key.push.enable",true));
		// initialize never loads the appid itself, so this action can end with "null".
		// getServiceAction rebuilds it in that case once the appid is known.
		if (PushServiceChecker.isNewService(mContext)) {
			config.setServiceAction("sina.push.action.new.service." + config.getAppid());
		} else {
			config.setServiceAction("sina.push.action.service." + config.getAppid());
		}
		config.setWM(mPref.getString("key.wm", ""));
		// 读取敏感数据优先
		try {
			// Both decrypts share one try. If the gsid decrypt throws, the aid is not loaded here,
			// and getAid loads it later if the cached aid is null.
			config.setGsid(desCipher.decrypt(mPref.getString("key.gsid","")));
			config.setAid(desCipher.decrypt(mPref.getString("key.aid","")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		config.setGwid(mPref.getString("key.gwid",""));

		try {
			// The uid is stored as a long. When it is absent the cache holds "0", which getUid
			// parses as 0 and isUserExisted treats as no user.
			config.setUid(Long.toString(mPref.getLong("key.uid.new", 0L)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The callback receives this instance and runs on TaskExecutor, so its work proceeds
		// alongside the rest of initialize rather than before it.
		initCallback callback=new initCallback(this);
		TaskExecutor.getInstance().execute(callback);

		config.setVersion(mPref.getString("key.app.version", ""));
		config.setIsProxy(mPref.getBoolean("key.isproxy", false));
		config.setProxyEnabled(mPref.getBoolean("key.isproxyenabled", false));
		config.setAlarmWakeup(mPref.getBoolean("key.mps.is.alarm.wake.up", true));

		config.setAutoReconnect(mPref.getBoolean("key.mps.is.auto.reconnect", true));
		// -1 means "not configured". isTriggerInActive returns false while either timeout is still
		// -1.
		config.setBackgroundInactiveTimeout(mPref.getLong("key.mps.background.inactive.timeout", -1L));
		config.setCustomHeartbeatInterval(mPref.getLong("key.mps.custom.heartbeat.interval", -1L));

	}
	/**
	 * Writes both cache and preference every time, even when the value is unchanged.
	 */
	public void setPushServiceEnabled(boolean enable) {
		LogUtil.verbose("PreferenceUtil.isPushServiceEnabled=" + enable);
		config.setPushServiceEnabled(enable);
		mPref.putBoolean("key.push.enable", enable);
	}

	/**
	 * Returns the stored preference, not the cache, so a value written by an earlier process is
	 * seen. The cached value is only logged.
	 */
	public boolean isPushServiceEnabled() {
		LogUtil.verbose("PreferenceUtil.isPushServiceEnabled=" + config.isPushServiceEnabled());
		return mPref.getBoolean("key.push.enable", true);
	}

	public LogLevel getMPSLog() {
		return mLog;
	}

	/**
	 * Queries the content provider only while the cached gdid is null. Channel type 0 and 1 choose
	 * different URIs, and any other type passes a null Uri to the query. If the query yields null,
	 * the next call queries again.
	 */
	public String getGdid() {
		if (config.getGdid() == null) {
			Uri uri = null;
			switch (config.getPushChannelType()) {
			case 0:
				uri = Const.get_URI_GDID(mContext);
				break;
			case 1:
				uri = Const.get_URI_GX_GDID(mContext);
				break;
			default:
				break;
			}
			config.setGdid(mProviderUtil.query(uri));
		}
		return config.getGdid();
	}

	/**
	 * Skips empty or unchanged ids. Otherwise it writes the cache, the log mirror and the provider
	 * row chosen by the current channel type.
	 */
	public void setGdid(String gdid) {
		if (!TextUtils.isEmpty(gdid) && !gdid.equals(config.getGdid())) {
			config.setGdid(gdid);
			mLog.setGdid(gdid);
			Uri uri = null;
			switch (config.getPushChannelType()) {
			case 0:
				uri = Const.get_URI_GDID(mContext);
				break;
			case 1:
				uri = Const.get_URI_GX_GDID(mContext);
				break;
			default:
				break;
			}
			mProviderUtil.update(uri, gdid);
		}
	}

	/**
	 * Uses the given pushType instead of the cached channel type to pick the URI. Any exception is
	 * swallowed, which leaves the cached gdid unchanged.
	 */
	public void refreshGdid(int pushType) {
		LogUtil.debug("PreferenceUtil.refreshGdid: channel=" + pushType);
		try {
			Uri uri = null;
			switch (pushType) {
				case 0:
					uri = Const.get_URI_GDID(mContext);
					break;
				case 1:
					uri = Const.get_URI_GX_GDID(mContext);
					break;
				default:
					break;
			}
			if (uri != null) {
				String gdid = mProviderUtil.query(uri);
				if (!gdid.equals(config.getGdid()))
					config.setGdid(gdid);
			}
		} catch (Exception e) {
		}
	}

	public void setAppid(String appid) {
		//不能相同!
		if (!TextUtils.isEmpty(appid) && !appid.equals(config.getAppid())) {
			config.setAppid(appid);
			mLog.setAppid(appid);
			// Stored through the content provider rather than PushPreferences, and read back the
			// same way by getAppid.
			mProviderUtil.update(Const.get_URI_APPID(mContext), appid);
		}
	}

	public String getAppid() {
		if (config.getAppid() == null) {
			// Loaded lazily because initialize never fills the appid.
			config.setAppid(mProviderUtil.query(Const.get_URI_APPID(mContext)));
		}
		return config.getAppid();
	}

	/**
	 * Does not touch the cached push channel type, which getPushChannelType re-derives only while
	 * it is -1. The key's spelling must match the one used in initialize and getChannelId.
	 */
	public void setChannelId(String channelId) {
		if (!TextUtils.isEmpty(channelId) && !channelId.equals(config.getChannelId())) {
			config.setChannelId(channelId);
			mPref.putString("key.channnelid", channelId);
		}
	}

	public String getChannelId() {
		if (config.getChannelId() == null) {
			config.setChannelId(mPref.getString("key.channnelid", ""));
		}
		return config.getChannelId();
	}

	/**
	 * The plaintext is cached and the DES-encrypted form is stored. If encryption throws, an empty
	 * string replaces the stored value.
	 */
	public void setGsid(String gsid) {
		if (!TextUtils.isEmpty(gsid) && !gsid.equals(config.getGsid())) {
			config.setGsid(gsid);
			String enGsid = "";
			try {
				enGsid = desCipher.encrypt(gsid);
			} catch (Exception e) {
				LogUtil.error("encrypt gsid error");
				e.printStackTrace();
			}
			mPref.putString("key.gsid", enGsid);
			LogUtil.debug("gsid updated, enGsid empty=" + TextUtils.isEmpty(enGsid));
		}
	}

	public String getGwid() {
		if (config.getGwid() == null) {
			config.setGwid(mPref.getString("key.gwid", ""));
		}
		return config.getGwid();
	}

	public void setGwid(String gwid) {
		if (!TextUtils.isEmpty(gwid) && !gwid.equals(config.getGwid())) {
			config.setGwid(gwid);
			mPref.putString("key.gwid", gwid);
		}
	}

	/**
	 * Decrypts only while the cache is null. A failed decrypt leaves an empty string, so this
	 * never returns null.
	 */
	public String getGsid() {
		if (config.getGsid() == null) {
			String gsid = "";
			try {
				gsid = desCipher.decrypt(mPref.getString("key.gsid", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			config.setGsid(gsid);
		}
		if (config.getGsid() == null) {
			config.setGsid("");
		}
		LogUtil.debug("gsid empty=" + TextUtils.isEmpty(config.getGsid()));
		return config.getGsid();

	}

	/**
	 * Only channel type 0 has a token, and it is the aid. Every other type gets null.
	 */
	public String getToken() {
		String token = null;
		if (getPushChannelType() == 0)
			token = getAid();
		return token;
	}

	/**
	 * The uid must be a decimal long, because it is stored with Long.parseLong; for example
	 * "12345" is stored as 12345.
	 */
	public void setUid(String uid) {
		if (!TextUtils.isEmpty(uid) && !uid.equals(config.getUid())) {
			config.setUid(uid);
			mPref.putLong("key.uid.new", Long.parseLong(uid));
		}
	}

	/**
	 * Reloads from preferences when the cache is empty, then parses it. For example, "42" returns
	 * 42, while a non-numeric value logs the error and returns 0.
	 */
	public long getUid() {
		long luid=0L;
		try{
			if(TextUtils.isEmpty(config.getUid()))
				config.setUid(Long.toString(mPref.getLong("key.uid.new", 0L)));
			if (!TextUtils.isEmpty(config.getUid()))
				luid = Long.parseLong(config.getUid());
		} catch (NumberFormatException ne) {
			LogUtil.error("parse uid error" + ne.getMessage());
		}
		return luid;
	}

	/**
	 * Reads through the static instance, which is this object once getInstance has created it. It
	 * needs both a non-empty gsid and a positive uid.
	 */
	public boolean isUserExisted() {
		return !TextUtils.isEmpty(instance.getGsid())
	    && instance.getUid() > 0l ;
	}

	public String getPackageName() {
		if (config.getPackageName() == null) {
			config.setPackageName(mContext.getPackageName());
		}
		return config.getPackageName();
	}

	public String getClient_ua() {
		if (config.getClientUa() == null) {
			config.setClientUa(AppUtils.getClientUa(mContext));
		}
		return config.getClientUa();
	}

	public void setLang(String lang) {
		if (!TextUtils.isEmpty(lang) && !lang.equals(config.getLang())) {
			config.setLang(lang);
			mPref.putString("key.lang", lang);
		}
	}

	public String getLang() {
		if (config.getLang() == null) {
			config.setLang(AppUtils.getLang(mContext));
		}
		return config.getLang();
	}

	public String getDeviceSerial() {
		if (config.getDeviceSerial() == null) {
			config.setDeviceSerial(AppUtils.getDeviceSerial(mContext));
		}
		return config.getDeviceSerial();
	}

	/**
	 * 获取设备短ID,用于生成网关设备ID
	 */
	public String getShortDeviceID() {
		// Keeps at most the first 20 characters of the device id. A 32-character id becomes its
		// first 20, an 8-character id is kept whole, and a null or empty id gives "".
		String shortId = "";
		String deviceId = PreferenceUtil.getDeviceIdFormWeibo(mContext);
		if (!TextUtils.isEmpty(deviceId)) {
			try {
				int length = deviceId.length();
				if (length > 20)
					length = 20;
				shortId = deviceId.substring(0, length);
			} catch (Exception e) {
				LogUtil.error("getShortDeviceID: " + e.getMessage());
			}
		}
		return shortId;
	}

	/**
	 * Falls back to the short device id and persists it. If that is empty too, setGwid ignores it,
	 * so the fallback runs again on the next call.
	 */
	public String getGateWay_ID() {
		String gwid = getGwid();
		if (TextUtils.isEmpty(gwid)) {
			gwid = getShortDeviceID();
			setGwid(gwid);
		}
		return gwid;
	}

	public String getDevice_Mac() {
		if (config.getDeviceMac() == null) {
			config.setDeviceMac(AppUtils.getDeviceMac(mContext));
		}
		return config.getDeviceMac();
	}

	public void setServiceAction(String action) {
		if (!TextUtils.isEmpty(action) && !action.equals(config.getServiceAction())) {
			config.setServiceAction(action);
		}

	}

	public String getServiceAction() {
		String serviceAction = config.getServiceAction();
		// A suffix of "null" shows the action was built before the appid was known. The two
		// prefixes must match the ones in initialize.
		if (serviceAction == null
				|| (serviceAction != null && serviceAction.endsWith("null"))) {
			if (PushServiceChecker.isNewService(mContext)) {
				config
						.setServiceAction("sina.push.action.new.service." +config.getAppid());
			} else {
				config.setServiceAction("sina.push.action.service." +config.getAppid());
			}
		}
		return config.getServiceAction();
	}

	public boolean isNeedReportAid(){
		return false;
	}

	public String getAppIDByPackage(String pkg) {
		return config.getAppid();
	}

	public void putPackageAppID(String pkg, int pushtype) {
	}

	public void setNeedReportAid(String aid) {
	}

	public String getRunningAppID(Context context) {
		return config.getAppid();
	}

	/**
	 * The command flag overrides the normal flag. Command 0 gives false, 1 gives true, and 2
	 * defers to the normal flag. For example, command 2 with normal flag 1 gives true, and any
	 * other command value gives false.
	 */
	public boolean isClientLoggable() {

		int commandFlag = getCommandLoggableFlag();
		boolean normalFlag = isNormalFlagLoggable();
		LogUtil.info("commandFlag = " + commandFlag);
		LogUtil.info("normalFlag = " + normalFlag);
		boolean isLoggable = normalFlag;
		switch (commandFlag) {
		case 0:
			isLoggable = false;
			break;
		case 1:
			isLoggable = true;
			break;

		case 2:
			isLoggable = normalFlag;
			break;
		default:
			isLoggable = false;
		}
		return isLoggable;

	}

	public void setNormalLoggableFlag(boolean on) {
		LogUtil.info("Pref setNormalFlag = " + on);
		// The boolean is stored as 1 or 0, and the write happens only when the stored int differs.
		if (config.getNormalLoggableFlag()!=(on?1:0)) {
			config.setNormalLoggableFlag(on?1:0);
			mPref
					.putInt("key.normal.loggable", (on == true ? 1
							: 0));
		}

	}

	/**
	 * -1 in the cache triggers a load from preferences. Only the value 1 counts as loggable.
	 */
	private boolean isNormalFlagLoggable() {
		int flag = config.getNormalLoggableFlag();
		if (flag == -1) {
			config.setNormalLoggableFlag(mPref.getInt("key.normal.loggable",0));
		}
		return config.getNormalLoggableFlag()==1?true:false;
	}

	/**
	 * 设置日志命令开关
	 *
	 * @param value
	 *            flag 值 0x2=Follows normal flag---default; 0x1=On; 0x0=Off
	 */
	public void setCommandLoggableFlag(int value) {
		// Values other than 0, 1 and 2 are ignored without error.
		if (value == 0 || value == 1 || value == 2) {
			if(config.getCommandLoggableFlag()!=value){
				config.setCommandLoggableFlag(value);
				mPref.putInt("key.command.loggable", value);
			}
		}
	}

	/**
	 * 0x2=Follows normal flag---default; 0x1=On; 0x0=Off
	 */
	public int getCommandLoggableFlag() {
		if (config.getCommandLoggableFlag()==-1) {
			config.setCommandLoggableFlag(mPref.getInt("key.command.loggable",2));
		}
		return config.getCommandLoggableFlag();
	}

	public String getWM() {
		if(config.getWM()==null){
			config.setWM(mPref.getString("key.wm",""));
		}
		return config.getWM();
	}

	public void setWM(String wm) {
		if (!TextUtils.isEmpty(wm) && !wm.equals(config.getWM())) {
			config.setWM(wm);
			mPref.putString("key.wm", wm);
		}
	}

	public String getFrom() {
		if (config.getFrom()==null) {
			config.setFrom(mPref.getString("key.from",""));
		}
		return config.getFrom();
	}

	public void setFrom(String from) {
		if (!TextUtils.isEmpty(from) && !from.equals(config.getFrom())) {
			config.setFrom(from);
			mPref.putString("key.from", from);
		}
	}

	/**
	 * Follows the same pattern as setGsid and also updates the log mirror. A failed encryption
	 * stores an empty string.
	 */
	public void setAid(String aid) {
		if (!TextUtils.isEmpty(aid) && !aid.equals(config.getAid())) {
			config.setAid(aid);
			mLog.setAid(aid);
			String enAid = "";
			try {
				enAid = desCipher.encrypt(aid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPref.putString("key.aid", enAid);
		}
	}

	/**
	 * Loads and decrypts only while the cache is null. An empty string stands in for a missing or
	 * failed value, so the result is never null.
	 */
	public String getAid() {
		if (config.getAid() == null) {
			try {
				config.setAid(desCipher.decrypt(mPref.getString("key.aid", "")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(config.getAid() == null){
			config.setAid("");
		}
		return config.getAid();
	}

	public int getCanPushFlag() {
		if (config.getCanPushFlag() == -1) {
			config.setCanPushFlag(mPref.getInt("key.can_push", 0));
		}
		return config.getCanPushFlag();
	}

	public void setCanPushFlag(int flag) {
		if (config.getCanPushFlag() != flag) {
			config.setCanPushFlag(flag);
			mPref.putInt("key.can_push", flag);
		}
	}

	/**
	 * Cache only; nothing is persisted. After a restart the type comes from the channel id again.
	 */
	public void setPushChannelType(int type) {
		if(config.getPushChannelType() != type){
			config.setPushChannelType(type);
		}
	}

	public int getPushChannelType() {

		// -1 means no type has been derived yet, so it is parsed from the cached channel id.
		if (config.getPushChannelType() == -1) {
			config.setPushChannelType(PushConfig.parsePushChannelType(config.getChannelId()));
		}
		return config.getPushChannelType();
	}

	public boolean isPushTypeValid(int pushChannelType) {
		return PushConfig.isPushTypeValid(pushChannelType);
	}

	public void setVersion(String version) {
		if (!TextUtils.isEmpty(version) && !version.equals(config.getVersion())) {
			config.setVersion(version);
			mPref.putString("key.app.version", version);
		}
	}

	public String getVersion() {
		if (config.getVersion()==null) {
			config.setVersion(mPref.getString("key.app.version", ""));
		}
		return config.getVersion();
	}

	/**
	 * Outside the app that AppUtils.isWeiboApp checks for, this returns "test". Inside it, a
	 * static getSocks5Username is called by reflection; the class is passed as the receiver and is
	 * ignored for a static method. Any reflection failure returns null.
	 */
	public String getFreeUserName() {
		String username = "";
		if(!AppUtils.isWeiboApp(mContext)){
			username = "test";
		}else{
			try {
				final Class<?> unicomCenterClass = Class.forName("com.sina.weibo.business.UnicomCenter");
				Method mtd = null;
				mtd = unicomCenterClass.getMethod("getSocks5Username");
				username = (String) mtd.invoke(unicomCenterClass);
			} catch (ClassNotFoundException e) {
				username = null;
				e.printStackTrace();
			} catch (SecurityException e) {
				username = null;
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				username = null;
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				username = null;
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				username = null;
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				username = null;
				e.printStackTrace();
			}
		}
		return username;
	}

	/**
	 * Static helper that may create the singleton through getInstance. Outside the matching app it
	 * returns the cached device serial. Inside it, a static getDeviceId(Context) is called by
	 * reflection, and any reflection failure returns null.
	 */
	public static String getDeviceIdFormWeibo(Context mContext){
		if(!AppUtils.isWeiboApp(mContext)){
			return getInstance(mContext).getDeviceSerial();
		}else{
			try {
				final Class<?> deviceIdClass =
						Class.forName("com.sina.deviceidjnisdk.DeviceId");
				Method m = deviceIdClass.getMethod("getDeviceId",Context.class);
				return (String) m.invoke(deviceIdClass, mContext);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void setIsProxy(boolean isProxy){
		if(isProxy != config.isProxy()){
			config.setIsProxy(isProxy);
			mPref.putBoolean("key.isproxy", isProxy);
		}
	}

	public boolean getIsProxy(){
		// Re-reads the preference on every call and overwrites the cache, so the stored value
		// always wins.
		config.setIsProxy(mPref.getBoolean("key.isproxy", false));
		return config.isProxy();
	}

	public void setProxyEnabled(boolean enable){
		if (enable != config.isProxyEnabled()) {
			config.setProxyEnabled(enable);
			mPref.putBoolean("key.isproxyenabled", enable);
		}
	}

	/**
	 * Same pattern as getIsProxy: the preference is re-read each time and replaces the cached
	 * value.
	 */
	public boolean isProxyEnabled(){
		config.setProxyEnabled(mPref.getBoolean("key.isproxyenabled", false));
		return config.isProxyEnabled();
	}

	/**
	 * Truncates files/filelock and writes one byte, the low 8 bits of number, while holding an
	 * exclusive FileChannel lock. For example, ordinal 1 leaves a file holding the single byte
	 * 0x01. The lock is released before the channel and stream are closed.
	 */
	private void save(Context context, int number){
		FileOutputStream fileOutputStream = null;
		FileLock lock = null;
		FileChannel fileChannel = null;
		try {
			String fPath = context.getFilesDir() + File.separator + "filelock";
			File file = new File(fPath);
			if (!file.exists()) {
				file.createNewFile();
			}
			fileOutputStream = new FileOutputStream(file, false);
			fileChannel = fileOutputStream.getChannel();
			lock = fileChannel.lock();
			if (lock != null) {
				fileOutputStream.write(number);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
				if (fileChannel != null) {
					fileChannel.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns the first byte of files/filelock as 0 to 255, or -1 when the file is empty, missing
	 * or unreadable. It creates the files directory if it is absent.
	 */
	private int getPushServiceFlagInFile(Context mContext) {
		int pushServiceFlag = -1;
		FileInputStream fis = null;
		try {
			File files = mContext.getFilesDir();
			if (!files.exists()) {
				files.mkdirs();
			}
			File fs = new File(mContext.getFilesDir() + File.separator
					+ "filelock");
			fis = new FileInputStream(fs);
			pushServiceFlag = fis.read();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return pushServiceFlag;
	}

	/**
	 * Updates three places: the cache, the log mirror, and the lock file holding the ordinal.
	 */
	public void setNetStatus(NetStatus netStatus){
		config.setNetStatus(netStatus.ordinal());
		mLog.setNetStatus(netStatus.toString());
		save(mContext, netStatus.ordinal());
	}

	/**
	 * Always reads the file rather than the cache. Byte 0 maps to MOBILE and 1 to WIFI, and
	 * anything else, including -1 for a missing file, maps to UNKNOW. These cases must follow the
	 * ordinal order that setNetStatus writes.
	 */
	public NetStatus getNetStatus(){
		NetStatus status = NetStatus.UNKNOW;
		config.setNetStatus(getPushServiceFlagInFile(mContext));
		switch (config.getNetStatus()) {
			case 0:
				status = NetStatus.MOBILE;
				break;
			case 1:
				status = NetStatus.WIFI;
				break;
			default:
				status = NetStatus.UNKNOW;
		}
		return status;
	}

	public void setPushInit(int state){
		config.setPushInit(state);
		mPref.putInt("key.push.already.init", state);
	}

	/**
	 * A -1 cache falls back to the preference, defaulting to 0. The loaded value is not cached, so
	 * each such call reads preferences again.
	 */
	public int getPushInit(){
		int flag = config.getPushInit();
		if(flag == -1){
			flag = mPref.getInt("key.push.already.init", 0);
		}
		return flag;
	}

	public void setUUID(String uuid){
		config.setUUID(uuid);
		mPref.putString("key.push.uuid", uuid);
	}

	public String getUUID(){
		if(config.getUUID() == null){
			config.setUUID(mPref.getString("key.push.uuid", ""));
		}
		return config.getUUID();
	}

	public void setMPSDuration(long time){
		config.setMPSDuration(time);
		mPref.putLong("key.mps.duration", time);
	}

	/**
	 * Same -1 fallback as getPushInit, defaulting to 0 and not caching the result.
	 */
	public long getMPSDuration(){
		long duration = config.getMPSDuration();
		if(duration == -1l){
			duration = mPref.getLong("key.mps.duration", 0l);
		}
		return duration;
	}

	public void setMPSLastActiveTime(long time){
		config.setMPSLastActiveTime(time);
		mPref.putLong("key.mps.last.active", time);
	}

	public long getMPSLastActiveTime(){
		long time = config.getMPSLastActiveTime();
		if(time == -1l){
			time = mPref.getLong("key.mps.last.active", 0l);
		}
		return time;
	}

	public void setOrgType(int type){
		config.setOrgType(type);
		mPref.putInt("key.mps.org.type", type);
	}

	/**
	 * Same fallback pattern, defaulting to type 0.
	 */
	public int getOrgType(){
		int type = config.getOrgType();
		if(type == -1){
			type = mPref.getInt("key.mps.org.type", 0);
		}
		return type;
	}

	public void setPushLastActiveTime(long time){
		config.setPushLastActiveTime(time);
		mPref.putLong("key.push.last.active", time);
	}

	/**
	 * With no stored value, the default is the current time. It is not cached, so each call
	 * returns a new time until setPushLastActiveTime runs.
	 */
	public long getPushLastActiveTime(){
		long time = config.getPushLastActiveTime();
		if(time == -1l){
			time = mPref.getLong("key.push.last.active", System.currentTimeMillis());
		}
		return time;
	}
	public void setPushStartAnchor(long time){
		config.setPushStartAnchor(time);
		mLog.setPushStartAnchor(time);
		mPref.putLong("key.push.start.anchor", time);
	}

	/**
	 * Same current-time default as getPushLastActiveTime, also not cached.
	 */
	public long getPushStartAnchor(){
		long time = config.getPushStartAnchor();
		if(time == -1l){
			time = mPref.getLong("key.push.start.anchor", System.currentTimeMillis());
		}
		return time;
	}
	/**
	 * Cache only, so the flag is lost when the process ends.
	 */
	public void setSoundAvailable(boolean soundFlag){
		config.setSoundAvailable(soundFlag);
	}

	public boolean isSoundAvailable(){
		return config.isSoundAvailable();
	}

	/**
	 * Cache only, unlike setMPSLastConnectTime, which also persists.
	 */
	public void setMPSConnectStartTime(long time){
		config.setMPSConnectStartTime(time);
	}

	public long getMPSConnectStartTime(){
		return config.getMPSConnectStartTime();
	}

	public void setMPSLastConnectTime(long time){
		config.setMPSLastConnectTime(time);
		mPref.putLong("key.mps.last.connect.time", time);
	}

	/**
	 * Same current-time default when nothing is cached or stored.
	 */
	public long getMPSLastConnectTime(){
		long time = config.getMPSLastConnectTime();
		if(time == -1l){
			time = mPref.getLong("key.mps.last.connect.time", System.currentTimeMillis());
		}
		return time;
	}
	/**
	 * The check needs API 23 or higher. On older versions, or when PowerManager throws, this
	 * returns false.
	 */
	public boolean getisIgnoringBatteryOptimizations(){
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			try {
				PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				return manager.isIgnoringBatteryOptimizations(mContext.getPackageName());
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	/**
	 * Same API 23 guard and false fallback as the battery-optimisation check.
	 */
	public boolean isDeviceIdleMode() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			try {
				PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				return manager.isDeviceIdleMode();
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	/**
	 * Re-reads the preference each time, defaulting to true.
	 */
	public boolean isAlarmWakeup() {
		config.setAlarmWakeup(mPref.getBoolean("key.mps.is.alarm.wake.up", true));
		return config.isAlarmWakeup();
	}

	public void setAlarmWakeup(boolean flag) {
		config.setAlarmWakeup(flag);
		mPref.putBoolean("key.mps.is.alarm.wake.up",flag);
	}

	/**
	 * Re-reads the preference each time, defaulting to true.
	 */
	public boolean isAutoReconnect() {
		config.setAutoReconnect(mPref.getBoolean("key.mps.is.auto.reconnect", true));
		return config.isAutoReconnect();
	}

	public void setAutoReconnect(boolean flag) {
		config.setAutoReconnect(flag);
		mPref.putBoolean("key.mps.is.auto.reconnect", flag);
	}

	/**
	 * Loads from preferences while the cache is -1. It can still return -1, meaning no timeout is
	 * configured.
	 */
	public long getBackgroundInActiveTimout() {
		if (config.getBackgroundInactiveTimeout() == -1l) {
			config.setBackgroundInactiveTimeout(mPref.getLong("key.mps.background.inactive.timeout",
					-1L));
		}
		LogUtil.info("BatteryOpt: getBackgroundInActiveTimeout:"
				+ config.getBackgroundInactiveTimeout());
		return config.getBackgroundInactiveTimeout();
	}

	public void setBackgroundInActiveTimeout(long time) {
		LogUtil.info("BatteryOpt: setBackgroundInActiveTimeout:" + time);
		// -1 is rejected, so this setter cannot return the timeout to "not configured". Unchanged
		// values are skipped.
		if (time == -1l || time == config.getBackgroundInactiveTimeout()) {
			return;
		}
		config.setBackgroundInactiveTimeout(time);
		mPref.putLong("key.mps.background.inactive.timeout", time);
	}

	public long getScreenOffInActiveTimout() {
		if (config.getScreenOffInactiveTimeout() == -1l) {
			config.setScreenOffInactiveTimeout(mPref.getLong("key.mps.screen.off.inactive.timeout",
					-1L));
		}
		LogUtil.info("BatteryOpt: getScrrenOffInActiveTimeout:"
				+ config.getScreenOffInactiveTimeout());
		return config.getScreenOffInactiveTimeout();
	}

	public void setScreenOffInActiveTimeout(long time) {
		LogUtil.info("BatteryOpt: setScreenOffInActiveTimeout:" + time);
		// Same rules as setBackgroundInActiveTimeout: -1 and unchanged values are ignored.
		if (time == -1l || time == config.getScreenOffInactiveTimeout()) {
			return;
		}
		config.setScreenOffInactiveTimeout(time);
		mPref.putLong("key.mps.screen.off.inactive.timeout", time);
	}


	public long getCustomHeartbeatInterval() {
		if (config.getCustomHeartbeatInterval() == -1l) {
			config.setCustomHeartbeatInterval(mPref.getLong("key.mps.custom.heartbeat.interval",
					-1L));
		}
		return config.getCustomHeartbeatInterval();
	}

	public void setCustomHeartbeatInterval(long interval) {
		// -1 and unchanged intervals are ignored, so the stored interval can only be replaced,
		// never cleared.
		if (interval == -1l || interval==config.getCustomHeartbeatInterval()) {
			return;
		}
		config.setCustomHeartbeatInterval(interval);
		mPref.putLong("key.mps.custom.heartbeat.interval", interval);
	}

	/**
	 * The screen and foreground timestamps and flags from here on live only in the cache.
	 * isTriggerInActive reads them.
	 */
	public void setLastScreenOffTime(long time) {
		config.setLastScreenOffTime(time);
	}

	public long getLastScreenOffTime(){
		return config.getLastScreenOffTime();
	}

	public void setLastScreenOnTime(long time) {
		config.setLastScreenOnTime(time);
	}

	public long getLastScreenOnTime(){
		return config.getLastScreenOnTime();
	}

	public void setLastToBackTime(long time) {
		config.setLastToBackTime(time);
	}

	public long getLastToBackTime(){
		return config.getLastToBackTime();
	}

	public void setLastToForthTime(long time) {
		config.setLastToForthTime(time);
	}

	public long getLastToForthTime(){
		return config.getLastToForthTime();
	}

	public boolean isBackground() {
		return config.isBackground();
	}

	public void setBackground(boolean flag) {
		config.setBackground(flag);
	}

	public boolean isScreenOff() {
		return config.isScreenOff();
	}

	public void setScreenOff(boolean flag) {
		config.setScreenOff(flag);
	}

	public void setGdidRegisterSuccess(boolean flag) {
		// Writes the preference before the cache. isGdidRegisterSuccess reads only the preference.
		mPref.putBoolean("key.mps.is.gdid.register.success", flag);
		config.setGdidRegisterSuccess(flag);
	}

	public boolean isGdidRegisterSuccess() {
		config.setGdidRegisterSuccess(mPref.getBoolean("key.mps.is.gdid.register.success", false));
		return config.isGdidRegisterSuccess();
	}

	/**
	 * Returns true only when both timeouts are configured and one of two conditions holds. Either
	 * the screen is off and has been for strictly longer than its timeout, or the app is in the
	 * background for strictly longer than its timeout.
	 */
	public boolean isTriggerInActive() {
		long screenOffTime = getLastScreenOffTime();
		boolean screenOffFlag = isScreenOff();
		long toBackTime = getLastToBackTime();
		boolean toBackFlag = isBackground();
		long current_time = System.currentTimeMillis();
		long backgroundTimeout = getBackgroundInActiveTimout();
		long screenOffInActiveTimeout = getScreenOffInActiveTimout();
		if (backgroundTimeout == -1l || screenOffInActiveTimeout == -1l) {
			return false;
		}
		LogUtil.info("BatteryOpt: isTriggerInActive, screen off time = "
				+ screenOffTime + ", screenOffInActiveTimeout = "
				+ screenOffInActiveTimeout);
		LogUtil.info("BatteryOpt: isTriggerInactive, last to back time = "
				+ toBackTime + "current time = " + current_time
				+ ", backgroundTimeout = " + backgroundTimeout);
		// For example, with screen off at 1,000,000, a timeout of 300,000 and a current time of
		// 1,400,000, the elapsed 400,000 exceeds the timeout, so the result is true. An elapsed
		// time of exactly 300,000 is not enough.
		if ((screenOffFlag && (current_time - screenOffTime > screenOffInActiveTimeout))
				|| (toBackFlag && (current_time - toBackTime > backgroundTimeout))) {
			LogUtil.info("BatteryOpt: trigger inactive operation!!!!!!!!!");
			return true;
		}
		return false;
	}

	/**
	 * Cache only; it resets with the process.
	 */
	public void setSmartHeartbeatEnable(boolean smartHeartbeatEnable) {
		config.setSmartHeartbeatEnable(smartHeartbeatEnable);
	}

	public boolean isSmartHeartbeatEnable() {
		LogUtil.info("PreferenceUtil: isSmartHeartbeatEnable = " + config.isSmartHeartbeatEnable());
		return config.isSmartHeartbeatEnable();
	}
	/**
	 * Writes both the cache and the preference with no empty or unchanged check, so null or "" is
	 * stored as given.
	 */
	public void setLockSchemeData(String schemeData){
		config.setLockSchemeData(schemeData);
		mPref.putString("key.mps.push.lock.scheme.data", schemeData);
	}

	public String getLockSchemeData(){
		if(config.getLockSchemeData() == null){
			config.setLockSchemeData(mPref.getString("key.mps.push.lock.scheme.data", ""));
		}
		return config.getLockSchemeData();
	}

	/**
	 * On the first call with nothing stored, this seeds the value with the current time and
	 * persists it. Later calls return that same time until setLastGdidSuccessTime changes it.
	 */
	public long getLastGdidSuccessTime(){
		if(config.getLastGdidSuccessTime() == -1l){
			long time = mPref.getLong("key.gdid.register.success.time", -1l);
			if(time == -1l){
				time = System.currentTimeMillis();
				config.setLastGdidSuccessTime(time);
				mPref.putLong("key.gdid.register.success.time", time);
			} else {
				config.setLastGdidSuccessTime(time);
			}
		}
		return config.getLastGdidSuccessTime();
	}
	public void setLastGdidSuccessTime(long time){
		config.setLastGdidSuccessTime(time);
		mPref.putLong("key.gdid.register.success.time", time);
	}
	/**
	 * Creates a random UUID once when none is stored and persists it. Every later call, in this or
	 * a later process, returns the same id.
	 */
	public String getInstallId(){
		if(config.getInstallId() == null){
			String id = mPref.getString("key.install.id", "");
			if(TextUtils.isEmpty(id)){
				id = UUID.randomUUID().toString();
				config.setInstallId(id);
				mPref.putString("key.install.id", id);
			}else{
				config.setInstallId(id);
			}
		}
		LogUtil.info("getInstallId = " + config.getInstallId());
		return config.getInstallId();
	}

	/**
	 * Overwrites the id unconditionally. An empty value makes the next fresh load generate a new
	 * UUID.
	 */
	public void setInstallId(String installId){
		config.setInstallId(installId);
		mPref.putString("key.install.id", installId);
	}
}
