/*
 * Runs the push client as a started service that does not allow binding. onCreate loads the
 * preference and config singletons, registers two broadcast receivers, starts the command channel,
 * alarm manager, message store and message dispatcher, and tries to enter the foreground. Each
 * start intent is turned into a Command: codes 608 and 613 become upload or business envelopes for
 * the dispatcher, and other codes go to the command channel. Push packets are stored once per
 * unique id, and sync packets are rebroadcast inside the app. onDestroy releases the components
 * and clears the enabled flags. The start-anchor and last-active times let each start record the
 * previous run's length.
 */
package com.sina.push.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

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

public class SinaPushService extends Service {
    PushAlarmManager alarmManager;
    private Context context;
    private CommandDispatcher channel = null;
    private MessageStore messageStore = null;
    private MessageDispatcher messageDispatcher = null;
    private PacketProcessor packetProcessor;
    private BroadcastReceiver langChangeReceiver;
    private BroadcastReceiver showDialogReceiver;
    private PushConfig utils;
    private PreferenceUtil preferenceUtil = null;
    /**
     * Set by stopSelfDelayed and never reset in this class; other code reads it through
     * isStopping.
     */
    private boolean stopping = false;
    /**
     * Created with no arguments, so it uses the looper of the thread that constructs the service.
     */
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = this.getApplicationContext();
        preferenceUtil = PreferenceUtil.getInstance(context);
        utils = PushConfig.getInstance(context);

        LogUtil.initTag("1004");
        LogUtil.info("SinaPushService.onCreate: [push=" + (this.preferenceUtil.isPushServiceEnabled()) + ",gdid=" + preferenceUtil.getGdid() + ",appid=" + preferenceUtil.getAppid() + ",aid=" + preferenceUtil.getAid() + ",uid=" + preferenceUtil.getUid() + "]");
        initService();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onStart(Intent intent, int startId) {

        Command command = new Command(intent);
        LogUtil.info("SinaPushService onStart: " + command.toString() + ",time:" + System.currentTimeMillis());
        if (command.getCmdCode() == 608 || command.getCmdCode() == 613) {
            // Upload is chosen only for code 608 when the app id is "1004". Code 613, or 608 for
            // another app id, is sent as a business message.
            if ("1004".equals(preferenceUtil.getAppid()) && command.getCmdCode() == 608) {
                byte[] data = command.getData();
                // Every upload message gets a newly generated id.
                UploadMessage uploadMessage = new UploadMessage(data, generateMessageId());
                UploadEnvelope envelope = new UploadEnvelope();
                envelope.setAppId(preferenceUtil.getAppid());
                envelope.setMessage(uploadMessage);

                if (messageDispatcher != null) {
                    messageDispatcher.dispatch(envelope);
                }

            } else {
                byte[] data = command.getData();
                BusinessMessage message = new BusinessMessage(data);
                BusinessEnvelope envelope = new BusinessEnvelope();
                envelope.setAppId(preferenceUtil.getAppid());
                envelope.setMessage(message);

                if (messageDispatcher != null) {
                    messageDispatcher.dispatch(envelope);
                }
            }
        } else {
            // After onDestroy, channel is null and any non-message command is dropped.
            if (channel != null) {
                channel.dispatch(command);
            }
        }
        super.onStart(intent, startId);
    }

    // 对mpc消息生成唯一id
    private static String generateMessageId() {
        int time = (int) (System.currentTimeMillis() / 1000);
        int nextInt = (new Random().nextInt(8999999) + 1000000);
        String format = String.format("%s%s%s", "mpc", time, nextInt);
        return format;
    }

    /**
     * delay 1 second to stop service
     */
    public void stopSelfDelayed() {
        stopping = true;
        LogUtil.info("SinaPushService::delay 1S,  stopSelf()");
        handler.postDelayed(new DelayedStopTask(this), 1000L);
    }

    @Override
    public void onDestroy() {
        LogUtil.info("onDestroy! appid=" + preferenceUtil.getAppid());

        preferenceUtil.getMPSLog().finish();
        preferenceUtil.getMPSLog().setLevel(LogLevel.DESTROY);
        preferenceUtil.getMPSLog().setMessage("Service onDestroy");
        utils.recordMpsLog(preferenceUtil.getMPSLog());

        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
        if (langChangeReceiver != null) {
            unregisterReceiver(langChangeReceiver);
        }
        if (showDialogReceiver != null) {
            unregisterReceiver(showDialogReceiver);
        }
        if (channel != null) {
            // Command 501 goes through the channel before it is set to null, so start intents
            // arriving later skip dispatch.
            Command command = new Command();
            command.setCmdCode(501);
            channel.dispatch(command);
            channel = null;
        }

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

        // These reverse the enabled and can-push flags that initService turns on.
        preferenceUtil.setPushServiceEnabled(false);
        preferenceUtil.setCanPushFlag(0);
        super.onDestroy();
    }

    /**
     * 业务初始化
     */
    private void initService() {
        LogUtil.info("初始化SinaPushService....");
        utils.init();//初始化底层util数据
        preferenceUtil.getMPSLog().init();//初始化MPS
        preferenceUtil.setPushServiceEnabled(true);
        preferenceUtil.setCanPushFlag(1);
        preferenceUtil.setUUID(UUID.randomUUID().toString());
        packetProcessor = new PacketProcessor(this);

        langChangeReceiver = new LangChangeReceiver();
        registerReceiver(langChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        showDialogReceiver = new ShowDialogBroadcastReceiver();
        // The action ends with the app id, so only broadcasts for the current app id match.
        registerReceiver(showDialogReceiver, new IntentFilter("com.sina.showdialog.action." + preferenceUtil.getAppid()));

        PushInitializer.init(getApplicationContext());
        channel = new CommandDispatcher(this);
        alarmManager = new PushAlarmManager(this);

        messageStore = new MessageStore(this);
        messageStore.start();

        messageDispatcher = new MessageDispatcher(this);
        messageDispatcher.start();

        // Any Throwable from entering the foreground is printed and ignored, so initialization
        // continues either way.
        try {
            Notification notification = new Notification();
            startForeground(0, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The previous run is recorded only when last active minus the start anchor exceeds 3000
        // ms. For example, 20000 - 12000 = 8000 is recorded, but a difference of 2000 is not.
        if (preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor() > 3000) {
            utils.recordActiveTime(context, preferenceUtil.getOrgType(), preferenceUtil.getPushStartAnchor(), preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor());
        }

        preferenceUtil.setPushStartAnchor(System.currentTimeMillis());
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
        preferenceUtil.setOrgType(0);
    }

    /**
     * Parses the packet and looks up its MPS unique id in the store. A new id is wrapped with the
     * packet's app id and inserted. An id already stored returns early, before the last-active
     * time is updated.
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

            }else {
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
            e.printStackTrace();
        }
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
     * Sends the sync payload as a WesyncData extra with action value 10005, limited to this app's
     * package and an action suffixed with the app id. Then it marks the time as last active.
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

}
