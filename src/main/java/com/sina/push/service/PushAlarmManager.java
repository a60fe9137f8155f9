/*
 * Schedules and cancels the push service's timed alarms and turns their broadcasts into channel
 * commands. setAlarm builds one package-restricted broadcast PendingIntent per alarm type, caches
 * it in pendingIntents and arms it as a one-shot alarm on the elapsed-realtime clock.
 * AlarmReceiver hears only the action passed to register. It compares the fired action with names
 * that end in the current appid and dispatches a Command to the service's CommandDispatcher. The
 * public methods that touch pendingIntents and triggerTimes all hold the pendingIntents lock while
 * doing so.
 */
package com.sina.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sina.push.channel.CommandDispatcher;
import com.sina.push.model.Command;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.HashMap;

public class PushAlarmManager {
    private Context context;
    private SinaPushNewService newService;
    private SinaPushService service;
    private AlarmManager alarmManager;
    private AlarmReceiver alarmReceiver;
    private PreferenceUtil preferenceUtil = null;
    private CommandDispatcher channel;
    private volatile static int wakeLockCount = 0;
    /**
     * Holds the cached PendingIntent for each alarm type, and its monitor is the lock for both
     * this map and triggerTimes. An entry stays after its alarm fires and is removed only by
     * cancelAlarm or cancelAll.
     */
    private HashMap<Integer, PendingIntent> pendingIntents = new HashMap<Integer, PendingIntent>();
    /**
     * Holds the last interval passed to setAlarm for each type, not the trigger time. It is
     * cleared along with pendingIntents.
     */
    private SparseArray<Long> triggerTimes = new SparseArray<Long>();
    /**
     * Lets unregister skip unregisterReceiver when nothing is registered, because Android throws
     * IllegalArgumentException for an unknown receiver.
     */
    private boolean registered = false;

    /**
     * For a SinaPushNewService only newService is set, and alarm commands go to that service's
     * channel.
     */
    public PushAlarmManager(SinaPushNewService service) {
        this.newService = service;
        context = newService.getApplicationContext();
        preferenceUtil = PreferenceUtil.getInstance(newService);
        alarmManager = (AlarmManager) newService
                .getSystemService(Context.ALARM_SERVICE);
        channel = this.newService.getChannel();
        createReceiver();
    }

    /**
     * Does the same setup for a SinaPushService and leaves newService null. Both constructors
     * register and schedule through the application context, not the service itself.
     */
    public PushAlarmManager(SinaPushService service) {
        this.service = service;
        context = service.getApplicationContext();
        preferenceUtil = PreferenceUtil.getInstance(service);
        alarmManager = (AlarmManager) service
                .getSystemService(Context.ALARM_SERVICE);
        channel = this.service.getChannel();
        createReceiver();
    }

    private void createReceiver() {
        alarmReceiver = new AlarmReceiver();
    }

    /**
     * Subscribes the receiver to a single action, and a null or empty action leaves it
     * unregistered. An alarm type is delivered here only if the action setAlarm builds for it is
     * the one registered.
     */
    public void register(String action) {
        LogUtil.info("PushAlarmManager.register: action=" + action);
        if (!TextUtils.isEmpty(action)) {
            registered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            // From API 33 the receiver is registered as not exported, so only this app's
            // broadcasts reach it. The setPackage call in setAlarm keeps the alarm broadcasts
            // inside the app.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(alarmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(alarmReceiver, intentFilter);
            }
        }
    }

    public void unregister() {
        LogUtil.info("PushAlarmManager.unregister: isRegister=" + registered);
        if (null != alarmReceiver && registered) {
            registered = false;
            context.unregisterReceiver(alarmReceiver);
        }
    }

    /**
     * Arms a one-shot alarm for type at triggerAtTime, measured on the elapsedRealtime clock, for
     * example SystemClock.elapsedRealtime() + 600000 fires ten minutes from now. Only types 2, 3
     * and 5 build an intent, and any other type returns without arming anything. A repeat call for
     * a cached type reuses the same PendingIntent, so AlarmManager replaces the earlier schedule
     * instead of adding a second alarm.
     */
    public void setAlarm(int type, long interval, long triggerAtTime) {
        synchronized (pendingIntents) {
            triggerTimes.put(type, interval);
            PendingIntent sender = pendingIntents.get(type);
            if (null == sender) {

                Intent intent = null;
                // These action strings must match the ones AlarmReceiver compares against. For
                // type 3 there is no dot before the appid, in both places.
                switch (type) {
                    case 2:// 心跳
                        intent = new Intent(
                                "com.sina.heartbeat.action."
                                        + preferenceUtil.getAppid());
                        break;
                    case 3://智能心跳
                        intent = new Intent(
                                "com.sina.smart.heartbeat.action"
                                        + preferenceUtil.getAppid());
                        break;
                    case 5: //PushTaskService running 心跳
                        intent = new Intent(
                                "com.sina.pushtask.isruning.action."
                                        + preferenceUtil.getAppid());
                        break;
                }
                if (null == intent) return;
                intent.setPackage(context.getPackageName());
                // Every type uses request code 0, but the PendingIntents stay distinct because
                // their actions differ. FLAG_IMMUTABLE is passed only from API 23, where the flag
                // exists.
                sender = PendingIntent.getBroadcast(context, 0, intent,
                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
                pendingIntents.put(type, sender);

                LogUtil.info("regisiter alarm = " + type + ", inteval="
                        + interval + ", triggerAtTime=" + triggerAtTime);
                logAlarms();
            }

            boolean isAlarmWakeup = preferenceUtil.isAlarmWakeup();
            // From API 19 a plain set() may be deferred and batched by the system, so setExact is
            // used there. The stored alarm-wakeup preference picks the variant: the wakeup one
            // wakes the device, and the other waits until the device is already awake.
            if (Build.VERSION.SDK_INT >= 19) {
                LogUtil.debug("API >= 19, Use Exact Alarm");
                if (isAlarmWakeup) {
                    LogUtil.info("BatteryOpt: Use Wakeup Alarm");
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, sender);
                } else {
                    LogUtil.info("BatteryOpt: Use No-Wakeup Alarm");
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerAtTime, sender);
                }
            } else {
                LogUtil.debug("API < 19, Use Normal Alarm");
                if (isAlarmWakeup) {
                    LogUtil.info("BatteryOpt: Use Wakeup Alarm");
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, sender);
                } else {
                    LogUtil.info("BatteryOpt: Use No-Wakeup Alarm");
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, sender);
                }
            }

        }
    }

    /**
     * Cancels every cached alarm and forgets all types, so the next setAlarm for any type builds a
     * fresh PendingIntent.
     */
    public void cancelAll() {
        synchronized (pendingIntents) {
            for (PendingIntent sender : pendingIntents.values()) {
                alarmManager.cancel(sender);
            }
            logAlarms();
            pendingIntents.clear();
            triggerTimes.clear();
        }
    }

    /**
     * Cancels one type's alarm and removes its cache entries, and for a type with no cached
     * PendingIntent it only logs. Because the entry is removed, a later setAlarm for this type
     * creates a new PendingIntent.
     */
    public void cancelAlarm(int type) {
        synchronized (pendingIntents) {

            if (triggerTimes.get(type) != null) {
                triggerTimes.remove(type);
            }

            PendingIntent sender = pendingIntents.get(type);
            if (null != sender) {
                pendingIntents.remove(type);
                alarmManager.cancel(sender);
                LogUtil.info("cancelAlarm type=" + type);
            } else {
                LogUtil.info("cancelAlarm[type=" + type + "] not get PendingIntent");
            }
            logAlarms();
        }
    }

    /**
     * Lists the cached alarm types while holding the lock, and also writes the same text to the
     * log.
     */
    @Override
    public String toString() {
        synchronized (pendingIntents) {
            StringBuffer sb = new StringBuffer();
            sb.append("Alarm:");
            sb.append("[all=" + pendingIntents.size());
            sb.append(";");
            sb.append("type=");
            Object[] keys = (Object[]) pendingIntents.keySet().toArray();
            for (int i = 0; i < pendingIntents.size(); ++i) {
                sb.append(keys[i] + ",");
            }
            sb.append("]");
            LogUtil.info(sb.toString());
            return sb.toString();
        }
    }

    /**
     * Takes no lock of its own, because every caller in this class already holds the
     * pendingIntents lock. That keeps the key array and the map size in step while it runs.
     */
    private void logAlarms() {
        StringBuffer sb = new StringBuffer();
        sb.append("Alarm:");
        sb.append("[all=" + pendingIntents.size());
        sb.append(";");
        sb.append("type=");
        Object[] keys = (Object[]) pendingIntents.keySet().toArray();
        for (int i = 0; i < pendingIntents.size(); ++i) {
            sb.append(keys[i] + ",");
            sb.append(pendingIntents.get(keys[i]));
        }
        sb.append("]");
        LogUtil.info(sb.toString());
    }

    // 是否存在相同的Alarm
    public boolean containsAlarm(int type) {
        // Returns true while a PendingIntent for type is cached. The entry survives the alarm
        // firing, so true does not mean an alarm is still pending.
        synchronized (pendingIntents) {
            logAlarms();
            boolean isContain = false;
            if (null != pendingIntents) {
                isContain = pendingIntents.containsKey(type);
                LogUtil.info("containAlarm function is invoked! result:" + isContain);
                return isContain;
            }
            LogUtil.info("containAlarm function is invoked! result:" + isContain);
            return false;
        }
    }

    /**
     * Rebuilds each action name from the current appid on every broadcast and compares the fired
     * action against it. Exceptions are caught and logged, so onReceive itself never throws.
     */
    private class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            try {
                LogUtil.info("AlarmReceiver onReceive firstly, mWakeLockCount: " + wakeLockCount);

                if (null == i) return;
                String action = i.getAction();
                if (("com.sina.check.state.action." + preferenceUtil.getAppid()).equals(action)) {
                    // 状态检查广播不做处理
                } else if (("com.sina.heartbeat.action." + preferenceUtil
                        .getAppid()).equals(action)) {
                    LogUtil.info("AlarmReceiver onReceive, HEART_BEAT_ACTION_PREFIX");
                    // For the heartbeat it dispatches command 600 on channel 0. Unlike the type 5
                    // branch, this branch does not re-arm the type 2 alarm.
                    Command command = new Command();
                    command.setChannelCode(0);
                    command.setCmdCode(600);
                    channel.dispatch(command);
                }else if (("com.sina.smart.heartbeat.action" + preferenceUtil
                        .getAppid()).equals(action)) {
                    LogUtil.info("AlarmReceiver onReceive, SMART_HEARTBEAT_ACTION_PREFIX");
                    // For the smart heartbeat it dispatches command 621 the same way, and again
                    // does not re-arm the alarm here.
                    Command command = new Command();
                    command.setChannelCode(0);
                    command.setCmdCode(621);
                    channel.dispatch(command);
                }else if (("com.sina.log.event.check.action." + preferenceUtil.getAppid()).equals(action)) {
                    LogUtil.debug("检测Log设置接口");
                } else if (("com.sina.pushtask.isruning.action." + preferenceUtil
                        .getAppid())
                        .equals(action)) {
                    LogUtil.info("AlarmReceiver onReceive, PUSHTASK_ISRUNING_ACTION_PREFIX");
                    // The type 5 alarm re-arms itself only while the trigger-in-active preference
                    // is false. Once the preference is true, the alarm is cancelled and stops
                    // repeating.
                    boolean isTriggerInActive = preferenceUtil.isTriggerInActive();
                    // 不在后台活动再触发定时
                    if (!isTriggerInActive) {
                        Command command = new Command();
                        command.setChannelCode(0);
                        command.setCmdCode(602);
                        channel.dispatch(command);

                        // Cancelling first drops the cached PendingIntent, so the setAlarm below
                        // builds a new one. 10 * 60 * 1000 is 600000 ms, so the next fire is ten
                        // minutes from now.
                        cancelAlarm(5);

                        long registTime = SystemClock.elapsedRealtime() + 10 * 60 * 1000;
                        setAlarm(5, 10 * 60 * 1000, registTime);
                    } else {
                        LogUtil.info("BatteryOpt: PushTaskRunning Alarm Cancel");
                        // Checking containsAlarm first avoids cancelAlarm's not-found log when no
                        // type 5 alarm is cached.
                        if (containsAlarm(5)) {
                            cancelAlarm(5);
                        }
                    }
                } else if (("com.sina.httppushtask.action." + preferenceUtil
                        .getAppid())
                        .equals(action)) {
                    // This branch dispatches command 601. setAlarm never builds this action, so it
                    // arrives only when the action was registered and sent by some other sender.
                    Command command = new Command();
                    command.setChannelCode(0);
                    command.setCmdCode(601);
                    channel.dispatch(command);
                }
                LogUtil.info("AlarmReceiver onReceive , action: " + i.getAction());
            } catch (Exception e) {
                LogUtil.error("AlarmReceiver onReceive err:" + e.toString() + "action: " + i.getAction());
            } finally {
                LogUtil.info("AlarmReceiver onReceive finally, mWakeLockCount: " + wakeLockCount);
            }
        }
    }
}
