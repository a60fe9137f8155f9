/*
 * Runs the push client as a service that handles queued work intents. onCreate loads the
 * preference and config singletons, registers three broadcast receivers, and starts the command
 * channel, alarm manager, message store and message dispatcher. onDestroy takes these down again
 * and clears the enabled flags. Each queued intent becomes a Command: codes 608 and 613 are
 * wrapped as upload or business envelopes for the dispatcher, and other codes go to the command
 * channel. Incoming push packets are stored once per unique id, and sync packets are rebroadcast
 * inside the app. The start-anchor and last-active times let the next start record how long the
 * previous run lasted.
 */
package com.sina.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sina.push.channel.CommandDispatcher;
import com.sina.push.core.init.PushInitializer;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.model.WesyncData;
import com.sina.push.packetprocess.PacketProcessor;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.parser.PushParser;
import com.sina.push.receiver.LangChangeReceiver;
import com.sina.push.receiver.NewServiceAdaptReceiver;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.SyncMsgPacket;
import com.sina.push.service.message.BusinessEnvelope;
import com.sina.push.service.message.MessageEnvelope;
import com.sina.push.service.message.PacketEnvelope;
import com.sina.push.service.message.UploadEnvelope;
import com.sina.push.utils.LogLevel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.datacenter.PushConfig;

import java.util.Random;
import java.util.UUID;

/***
 * 基于JobIntentServiceWitFix的推送服务实现
 * */
public class SinaPushNewService extends JobIntentServiceWitFix {
    PushAlarmManager alarmManager;
    private Context context;
    private CommandDispatcher channel = null;
    private MessageStore messageStore = null;
    private MessageDispatcher messageDispatcher = null;
    private PacketProcessor packetProcessor;
    private BroadcastReceiver langChangeReceiver;
    private BroadcastReceiver showDialogReceiver;
    private BroadcastReceiver serviceAdapterReceiver;
    private PushConfig utils;
    private PreferenceUtil preferenceUtil = null;
    /**
     * Set by stopSelfDelayed and never cleared in this class; other code reads it through
     * isStopping.
     */
    private boolean stopping = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * service, so the delayed stop task runs there.
     */
    private Handler handler = new Handler();
    /**
     * Built in onCreate and run synchronously from onHandleWork, never started as a separate
     * thread.
     */
    private LockThread lockThread;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        preferenceUtil = PreferenceUtil.getInstance(context);
        utils = PushConfig.getInstance(context);
        lockThread = new LockThread(this.context);
        LogUtil.initTag("1004");
        LogUtil.info("SinaPushNewService.onCreate: [push=" + (this.preferenceUtil.isPushServiceEnabled()) + ",gdid=" + preferenceUtil.getGdid() + ",appid=" + preferenceUtil.getAppid() + ",aid=" + preferenceUtil.getAid() + ",uid=" + preferenceUtil.getUid() + "]");
        initService();
    }

    /**
     * 业务初始化
     */
    private void initService() {
        LogUtil.info("初始化SinaPushNewService....");
        utils.init();//初始化底层util数据
        preferenceUtil.getMPSLog().init();//初始化MPS
        // These flags are turned on for the life of the service; onDestroy sets them back to false
        // and 0.
        preferenceUtil.setPushServiceEnabled(true);
        preferenceUtil.setCanPushFlag(1);
        // A fresh random UUID is stored on every service creation, replacing the previous one.
        preferenceUtil.setUUID(UUID.randomUUID().toString());
        packetProcessor = new PacketProcessor(this);

        langChangeReceiver = new LangChangeReceiver();
        registerReceiver(langChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        showDialogReceiver = new ShowDialogBroadcastReceiver();
        // The action name ends with the current app id, so this filter only matches broadcasts
        // carrying that app's suffix.
        registerReceiver(showDialogReceiver, new IntentFilter("com.sina.showdialog.action." + preferenceUtil.getAppid()));

        serviceAdapterReceiver = new NewServiceAdaptReceiver(this);
        registerReceiver(serviceAdapterReceiver, new IntentFilter("com.sina.new.pushservice.adapter.action." + preferenceUtil.getAppid()));
        LogUtil.info("register ServiceAction Receiver, action = com.sina.new.pushservice.adapter.action." + preferenceUtil.getAppid());

        PushInitializer.init(getApplicationContext());
        channel = new CommandDispatcher(this);
        alarmManager = new PushAlarmManager(this);

        messageStore = new MessageStore(this);
        messageStore.start();

        messageDispatcher = new MessageDispatcher(this);
        messageDispatcher.start();

        // Records the previous run's length before the anchors are reset. For example, anchor
        // 10000 and last active 15000 give 5000, which is over 3000 ms, so 5000 is recorded. A gap
        // of 3000 ms or less is not recorded.
        if (preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor() > 3000) {
            utils.recordActiveTime(context, preferenceUtil.getOrgType(), preferenceUtil.getPushStartAnchor(), preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor());
        }

        // Both times are set to now, so the next run measures from this start; activity handlers
        // later move the last-active time forward.
        preferenceUtil.setPushStartAnchor(System.currentTimeMillis());
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
        preferenceUtil.setOrgType(0);
    }

    @Override
    public void onDestroy() {
        LogUtil.info("onDestroy! appid=" + preferenceUtil.getAppid());

        // The MPS log is closed and recorded at DESTROY level before any teardown, while the
        // config object is still usable.
        preferenceUtil.getMPSLog().finish();
        preferenceUtil.getMPSLog().setLevel(LogLevel.DESTROY);
        preferenceUtil.getMPSLog().setMessage("Service onDestroy");
        utils.recordMpsLog(preferenceUtil.getMPSLog());
        // The destroy time becomes the last-active time that the next onCreate compares against
        // the start anchor.
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
        if (langChangeReceiver != null) {
            unregisterReceiver(langChangeReceiver);
        }
        if (showDialogReceiver != null) {
            unregisterReceiver(showDialogReceiver);
        }
        if (serviceAdapterReceiver != null) {
            unregisterReceiver(serviceAdapterReceiver);
        }
        if (channel != null) {
            // Command 501 is sent through the channel before the reference is dropped. Nulling
            // channel makes later routing calls skip dispatch instead of reaching a torn-down
            // channel.
            Command command = new Command();
            command.setCmdCode(501);
            channel.dispatch(command);
            channel = null;
        }

        // Exceptions here are caught so the message store and dispatcher below are still stopped.
        try {
            if (alarmManager != null) {
                alarmManager.unregister();
                alarmManager.cancelAll();
            }
        } catch (Exception e) {
            LogUtil.error("SinaPushService PushAlarmManager error", e);
            e.printStackTrace();
        }


        if (messageStore != null) {
            messageStore.stop();
        }

        if (messageDispatcher != null) {
            messageDispatcher.stop();
        }


        preferenceUtil.setPushServiceEnabled(false);
        preferenceUtil.setCanPushFlag(0);
        super.onDestroy();
    }


    public CommandDispatcher getChannel() {
        return channel;
    }

    public PacketProcessor getPacketProcessor() {
        return packetProcessor;
    }

    public PushAlarmManager getAlarmManager() {
        return alarmManager;
    }

    public PreferenceUtil getPreferenceUtil() {
        return preferenceUtil;
    }

    public PushConfig getUtils() {
        return utils;
    }

    public MessageDispatcher getMessageDispatcher() {
        return messageDispatcher;
    }

    public boolean isStopping() {
        return stopping;
    }

    /**
     * Passes this class and the fixed job id 10001 to the base class's enqueueWork, so every
     * caller queues work under the same id.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SinaPushNewService.class, 10001, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Command command = new Command(intent);
        LogUtil.info("SinaPushService onStart: " + command.toString() + ",time:" + System.currentTimeMillis());
        // For code 624, calling run directly sleeps this work thread for lockTime ms. The command
        // is routed only after that wait.
        if (command.getCmdCode() == 624) {
            LogUtil.info("start to lock Service to keep alive");
            lockThread.run();
        }
        LogUtil.info("SinaPushService onStart after keep alive: " + command.toString() + ",time:" + System.currentTimeMillis());
        if (command.getCmdCode() == 608 || command.getCmdCode() == 613) {
            // An upload envelope is built only when the app id is "1004" and the code is 608. Code
            // 613 for any app, or 608 for any other app, becomes a business envelope.
            if ("1004".equals(preferenceUtil.getAppid()) && command.getCmdCode() == 608) {
                byte[] data = command.getData();
                // Each upload gets a new id from generateMessageId.
                UploadMessage uploadMessage = new UploadMessage(data, generateMessageId());
                UploadEnvelope envelope = new UploadEnvelope();
                envelope.setAppId(preferenceUtil.getAppid());
                envelope.setMessage(uploadMessage);

                // The dispatcher is null once onDestroy has run; in that case the envelope is
                // silently dropped.
                if (messageDispatcher != null) {
                    messageDispatcher.dispatch(envelope);
                }

            } else {
                byte[] data = command.getData();
                BusinessMessage message1 = new BusinessMessage(data);
                BusinessEnvelope envelope1 = new BusinessEnvelope();
                envelope1.setAppId(preferenceUtil.getAppid());
                envelope1.setMessage(message1);

                if (messageDispatcher != null) {
                    messageDispatcher.dispatch(envelope1);
                }
            }
        } else {
            if (channel != null) {
                channel.dispatch(command);
            }
        }
    }

    /**
     * Uses the same routing as onHandleWork but without the 624 wait. It runs on whichever thread
     * calls it on the service instance.
     */
    public void doChannelOperation(Intent intent) {
        Command command = new Command(intent);
        LogUtil.info("SinaPushNewService, doChannelOperation, cmdCode = " + command.getCmdCode());
        if (command.getCmdCode() == 608 || command.getCmdCode() == 613) {

            if ("1004".equals(preferenceUtil.getAppid()) && command.getCmdCode() == 608) {
                byte[] data = command.getData();
                UploadMessage uploadMessage = new UploadMessage(data, generateMessageId());
                UploadEnvelope envelope = new UploadEnvelope();
                envelope.setAppId(preferenceUtil.getAppid());
                envelope.setMessage(uploadMessage);

                if (messageDispatcher != null) {
                    messageDispatcher.dispatch(envelope);
                }

            } else {
                byte[] data = command.getData();
                BusinessMessage message1 = new BusinessMessage(data);
                BusinessEnvelope envelope1 = new BusinessEnvelope();
                envelope1.setAppId(preferenceUtil.getAppid());
                envelope1.setMessage(message1);

                if (messageDispatcher != null) {
                    messageDispatcher.dispatch(envelope1);
                }
            }
        } else {
            if (channel != null) {
                channel.dispatch(command);
            }
        }
    }


    /**
     * The packet is parsed into a PushDataPacket, and its MPS unique id is checked against the
     * store. New ids are wrapped in a PacketEnvelope keyed by the packet's app id and inserted.
     * The last-active time is updated afterwards.
     */
    public void handlePushMessage(PushMsgPacket packet) {
        LogUtil.info("---RECV A　PUSH　MSG---");
        try {
            // 解析数据包
            PushDataPacket pushDataPacket = PushParser.parse(packet.getHead(), packet.getBody());
            LogUtil.verbose(pushDataPacket.getSrcJson() + "===" + pushDataPacket.toString());
            String id = pushDataPacket.getMPS().getUniqID();
            // 确保不插入重复的消息
            if (messageStore.contains(id)) {
                LogUtil.info("Message [id=" + id + "] exists, No need to insert!");
                return;
            } else {
                PacketEnvelope envelope = new PacketEnvelope();
                envelope.setAppId(String.valueOf(pushDataPacket.getAppID()));
                envelope.setPacket(pushDataPacket);
                insertMessage(envelope);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
    }

    /**
     * insert push message
     *
     * @param message
     */
    private void insertMessage(MessageEnvelope message) {
        LogUtil.verbose("--SinaPushService-insertMessage---");
        try {
            if (messageStore != null && message != null) {
                messageStore.insert(message);
            }
        } catch (Exception e) {
            LogUtil.error("SinaPushService insertMessage error", e);
            e.printStackTrace();
        }
    }

    // 对mpc消息生成唯一id
    private static String generateMessageId() {
        int time = (int) (System.currentTimeMillis() / 1000);
        int nextInt = (new Random().nextInt(8999999) + 1000000);
        String format = String.format("%s%s%s", "mpc", time, nextInt);
        return format;
    }

    /**
     * Wraps the raw sync packet in WesyncData and broadcasts it with action extra 10005. Only this
     * app's package receives it, on an action suffixed with the app id. The last-active time is
     * then updated.
     */
    public void onWesyncPacket(SyncMsgPacket packet) {
        LogUtil.debug("PUSH SERVICE---RECV A WESYNC PACKET---");

        WesyncData data = new WesyncData();
        data.setPacket(packet.getPacket());
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.putExtra("action", 10005);
        intent.putExtra("KEY_MSG_WESYNC_DATA", data);
        intent.setAction("com.sina.push.msg.broadcast." + preferenceUtil.getAppid());

        sendBroadcast(intent);

        LogUtil.debug("Wesync packet: data=" + data.getPacket() + ", logid=" + packet.getLogId());
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
    }


    /**
     * delay 1 second to stop service
     */
    public void stopSelfDelayed() {
        stopping = true;
        LogUtil.info("SinaPushService::delay 1S,  stopSelf()");
        handler.postDelayed(new DelayedStopNewTask(this), 1000L);
    }

    /***
     * 该线程用于保持service后台运行，时长取自BackgroundInActiveTimout配置，单位ms，默认600000ms
     * */
    private class LockThread extends Thread {

        private long lockTime = -1;

        public LockThread(Context context) {
            this.lockTime = PreferenceUtil.getInstance(context.getApplicationContext()).getBackgroundInActiveTimout();
            // A stored value of -1 falls back to 10 * 60 * 1000 = 600000 ms; any other stored
            // value, including 0, is used as is.
            if (lockTime == -1) {
                lockTime = 10 * 60 * 1000;
            }
            LogUtil.info("LockThread, lockTime = " + lockTime);
        }

        @Override
        public void run() {
            try {
                Thread.sleep(lockTime);
            } catch (InterruptedException e) {
                LogUtil.info("SinaPushNewService LockThread interrupt success");
                e.printStackTrace();
            }
            LogUtil.info("SinaPushNewService LockThread finish run");
        }
    }
}
