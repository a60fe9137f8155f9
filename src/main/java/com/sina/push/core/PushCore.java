/*
 * Keeps one MPS socket and drives its handshake and heartbeats. Each public call that touches the
 * socket is queued on the single mps-io executor, so the socket is opened, written and closed only
 * on that thread; the reader thread touches it only by queuing a close. state goes from CLOSED to
 * HANDSHAKE on open and to OPEN after a zero login result, and any thread may read it.
 * HeartbeatManager holds the intervals the server sends, and stop shuts the executor so later
 * tasks are dropped with a warning.
 */
package com.sina.push.core;

import android.app.Service;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.connection.message.RawMessage;
import com.sina.push.core.init.PushInitializer;
import com.sina.push.datacenter.PushConfig;
import com.sina.push.message.BaseMessage;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.ReverseHeartBeatMessage;
import com.sina.push.message.SmartHeartBeatMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.packetprocess.PacketProcessor;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthResultPacket;
import com.sina.push.response.ConnectResultPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginResultPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.ReverseHeartbeatPacket;
import com.sina.push.response.SmartHeartbeatPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.task.TaskExecutor;
import com.sina.push.utils.AppUtils;
import com.sina.push.utils.DebugEndpoint;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * One MPS connection over TCP: connect (10), auth (12) and login (14) answered by the server's
 * types 11, 13 and 15, then heartbeats on PushAlarmManager's alarms. The socket is opened and
 * written on one I/O thread; a reader thread decodes frames with BinMessageParser and hands push
 * messages to the service's PacketProcessor. The server is DebugEndpoint's while
 * PushConfig.ipDebuggable is on; no other address is known.
 */
public class PushCore {
    /**
     * Connection phases stored in state: CLOSED after close, HANDSHAKE from a successful connect
     * until login succeeds, and OPEN after that.
     */
    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPEN = 1;
    private static final int STATE_HANDSHAKE = 2;
    private final Context context;
    private final PreferenceUtil preferences;
    private final PacketProcessor processor;
    private final HeartbeatManager heartbeat;
    /**
     * Single-threaded, so open, write and close run one at a time in the order they were queued;
     * this is why socket has no lock.
     */
    private final ExecutorService io = TaskExecutor.single("mps-io");
    private Socket socket;
    /**
     * Volatile because the reader thread and outside callers read it while the I/O and reader
     * threads write it.
     */
    private volatile int state = STATE_CLOSED;
    private volatile boolean userChanged;

    public PushCore(Service service) {
        context = service.getApplicationContext();
        preferences = PreferenceUtil.getInstance(context);
        boolean newService = service instanceof SinaPushNewService;
        processor = newService ? ((SinaPushNewService) service).getPacketProcessor() : ((SinaPushService) service).getPacketProcessor();
        heartbeat = new HeartbeatManager(newService ? ((SinaPushNewService) service).getAlarmManager()
                : ((SinaPushService) service).getAlarmManager());
    }

    /**
     * connect is true, so a channel opens whenever no socket exists, whatever the inactive setting
     * says.
     */
    public void start() {
        setChannelState(true, false, false);
    }

    /**
     * close is queued before shutdown, so it still runs; anything queued afterwards is rejected
     * and dropped by run.
     */
    public void stop() {
        run(this::close);
        io.shutdown();
    }

    /**
     * init drops the current connection first. A closed channel connects when asked to (connect),
     * when forced, or when the battery settings don't hold it inactive.
     */
    public void setChannelState(final boolean connect, final boolean init, final boolean force) {
        // Runs on the I/O thread so that close and open can't race with writes.
        run(() -> {
            if (init) {
                close();
            }
            // Opens only when no socket exists, so repeated calls never stack connections.
            // Example: with connect false, force false and isTriggerInActive true, the channel
            // stays closed.
            if (socket == null && (connect || force || !preferences.isTriggerInActive())) {
                open();
            }
        });
    }

    public void reconnect() {
        // init true closes the current connection first; force true then opens a new one whatever
        // the inactive setting says.
        setChannelState(true, true, true);
    }

    public void setUserChanged(boolean userChanged) {
        // Only changes the login log line; the flag is cleared on the next successful login.
        this.userChanged = userChanged;
    }

    public void refreshNetwork() {
        // Only records the network status again; it doesn't reconnect.
        PushInitializer.init(context);
    }

    public boolean isConnected() {
        // HANDSHAKE counts as not connected, so this is true only after a zero login result.
        return state == STATE_OPEN;
    }

    public int getChannelState() {
        // 1 while logged in; 0 during the handshake or when closed.
        return isConnected() ? 1 : 0;
    }

    public HeartbeatManager getHeartbeatManager() {
        return heartbeat;
    }

    public void onChannelHeartbeat(boolean start) {
        // Starting schedules only the plain heartbeat alarm, while stopping cancels both the plain
        // and the smart one.
        if (start) {
            heartbeat.startHeartbeat();
        } else {
            heartbeat.stopHeartbeat();
        }
    }

    public void setProxy(boolean isProxy, boolean proxyEnabled) {
        preferences.setIsProxy(isProxy);
        preferences.setProxyEnabled(proxyEnabled);
        reconnect();
    }

    /**
     * Sends a heartbeat while logged in; a closed channel reconnects instead (when auto reconnect
     * is on).
     */
    public void triggerHeartbeat() {
        if (isConnected()) {
            // The interval is sent in seconds: the default 240000 ms gives 240.
            send(new HeartBeatMessage((int) (heartbeat.getHeartbeatInterval() / 1000)));
        } else if (preferences.isAutoReconnect()) {
            setChannelState(true, false, false);
        }
    }

    public void triggerSmartHeartbeat() {
        if (isConnected()) {
            send(new SmartHeartBeatMessage((int) (heartbeat.getSmartHeartbeatInterval() / 1000)));
        }
    }

    public void sendHeartBeatMessage(HeartBeatMessage msg) {
        send(msg);
    }

    public void sendSmartHeartBeatMessage(SmartHeartBeatMessage msg) {
        send(msg);
    }

    public void sendReverseHeartBeatMessage(ReverseHeartBeatMessage msg) {
        send(msg);
    }

    public void sendClickFeedBackMessage(ClickFeedBackMessage msg) {
        send(msg);
    }

    public void sendDeleteFeedBackMessage(DeleteFeedBackMessage msg) {
        send(msg);
    }

    public void sendUploadMessage(UploadMessage msg) {
        send(msg);
    }

    public void sendBusinessMessage(BusinessMessage msg) {
        send(msg);
    }

    /**
     * After stop has shut the executor, execute throws RejectedExecutionException; the task is
     * logged and dropped and the caller never sees the error.
     */
    private void run(Runnable task) {
        try {
            io.execute(task);
        } catch (RejectedExecutionException e) {
            LogUtil.warning("PushCore stopped, task dropped");
        }
    }

    private void send(final BaseMessage msg) {
        // A null message is ignored. Others are written later on the I/O thread, so send returns
        // before anything reaches the socket.
        if (msg != null) {
            run(() -> write(msg));
        }
    }

    /**
     * On the I/O thread.
     */
    private void write(BaseMessage msg) {
        // Nothing is kept for a later connection: a message sent while closed is lost.
        if (socket == null) {
            LogUtil.warning("PushCore not connected, dropped " + msg);
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(msg.toFrame());
            out.flush();
        } catch (IOException e) {
            LogUtil.error("PushCore write failed", e);
            // A failed write closes the connection but doesn't start a reconnect here.
            close();
        }
    }

    /**
     * On the I/O thread.
     */
    private void open() {
        // With ipDebuggable off, host is null and the method only reports failure, so no
        // connection is made.
        String host = PushConfig.ipDebuggable ? DebugEndpoint.debugIp : null;
        int port = DebugEndpoint.debugPort;
        if (TextUtils.isEmpty(host) || port <= 0) {
            report(0, "no push server address");
            return;
        }
        try {
            final Socket s = new Socket();
            // The 15 s connect timeout, followed by a 15 s read timeout that limits each wait
            // during the handshake until read removes it after login.
            s.connect(new InetSocketAddress(host, port), 15000);
            s.setSoTimeout(15000);
            // socket and state are set before the reader starts, so its socket == s check and the
            // login branch both see this connection.
            socket = s;
            state = STATE_HANDSHAKE;
            preferences.setMPSConnectStartTime(System.currentTimeMillis());
            // The reader gets s rather than the field, so a later reconnect can't redirect it.
            // Daemon, so it never keeps the process alive.
            Thread reader = new Thread(() -> read(s), "mps-reader");
            reader.setDaemon(true);
            reader.start();
            // Starts the handshake with a type 10 frame carrying the appid; the server's replies
            // then drive auth and login through handle.
            write(new BaseMessage(10).num(1, 1).str(preferences.getAppid()));
        } catch (IOException e) {
            LogUtil.error("PushCore connect to " + host + ":" + port + " failed", e);
            // Clears the half-made socket and resets state before the failure is broadcast.
            close();
            report(0, "connect failed: " + e.getMessage());
        }
    }

    /**
     * On the I/O thread.
     */
    private void close() {
        // state is reset first, so isConnected turns false even when socket is already null.
        state = STATE_CLOSED;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * Loops until any exception, such as EOF from RawMessage.read, an oversized frame, or a read
     * timeout during the handshake.
     */
    private void read(final Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            while (true) {
                Packet packet = BinMessageParser.parse(RawMessage.read(in));
                // Every frame counts as activity for getLastActiveTime, even one the parser
                // returns null for.
                heartbeat.lastActiveTime = SystemClock.elapsedRealtime();
                if (packet != null) {
                    handle(packet);
                }
                // After login the read timeout is removed once, so an idle but live connection
                // isn't cut between heartbeats.
                if (state == STATE_OPEN && s.getSoTimeout() != 0) {
                    s.setSoTimeout(0);
                }
            }
        } catch (Exception e) {
            LogUtil.info("PushCore connection ended: " + e);
            run(() -> {
                // Closes only if this reader's socket is still current; a newer connection opened
                // in the meantime is left alone.
                if (socket == s) {
                    close();
                }
            });
        }
    }

    /**
     * Runs on the reader thread and replies through send, which queues each write on the I/O
     * thread.
     */
    private void handle(Packet packet) {
        LogUtil.debug("PushCore received " + packet);
        if (packet instanceof ConnectResultPacket) {
            int minutes = ((ConnectResultPacket) packet).getKeepAliveMin();
            if (minutes > 0) {
                // Keep-alive minutes to milliseconds: 4 gives 240000. Zero or less keeps the
                // current interval.
                heartbeat.interval = minutes * 60000L;
            }
            // Type 12, the auth step, carries the gateway id and the aid.
            send(new BaseMessage(12).str(preferences.getGateWay_ID()).str(preferences.getAid()));
        } else if (packet instanceof AuthResultPacket) {
            AuthResultPacket auth = (AuthResultPacket) packet;
            if (auth.getResult() != 0) {
                fail("auth failed: " + auth.getResult());
                return;
            }
            // The auth info is stored and broadcast as the gdid before login is sent.
            preferences.setGdid(auth.getAuthInfo());
            GdidServiceMsg msg = new GdidServiceMsg();
            msg.setGdid(auth.getAuthInfo());
            AppUtils.sendMsgBroadcast(context, preferences.getAppid(), 10003, "KEY_MSG_GDID", msg.toBundle());
            send(new BaseMessage(14).str(String.valueOf(preferences.getUid())).str(preferences.getGsid()));
        } else if (packet instanceof LoginResultPacket) {
            if (((LoginResultPacket) packet).getResult() != 0) {
                fail("login failed: " + ((LoginResultPacket) packet).getResult());
                return;
            }
            // The only place state becomes OPEN, so heartbeats and isConnected wait for a zero
            // login result.
            state = STATE_OPEN;
            LogUtil.info("PushCore logged in" + (userChanged ? " as the new user" : ""));
            userChanged = false;
            preferences.setMPSLastConnectTime(System.currentTimeMillis());
            // Only one heartbeat alarm starts, chosen by the smart heartbeat setting.
            if (preferences.isSmartHeartbeatEnable()) {
                heartbeat.startSmartHeartbeat();
            } else {
                heartbeat.startHeartbeat();
            }
            report(1, "");
        } else if (packet instanceof HeartBeatPacket) {
            int step = ((HeartBeatPacket) packet).getHeartbeatStep();
            if (step > 0) {
                // The step arrives in seconds: 300 gives 300000 ms. Zero or less keeps the current
                // value.
                heartbeat.interval = step * 1000L;
            }
        } else if (packet instanceof SmartHeartbeatPacket) {
            int seconds = ((SmartHeartbeatPacket) packet).getInterval();
            if (seconds > 0) {
                // Seconds to milliseconds, like the plain step; zero or less keeps the current
                // smart interval.
                heartbeat.smartInterval = seconds * 1000L;
            }
        } else if (packet instanceof ReverseHeartbeatPacket) {
            // Answers at once with the frequency the server sent.
            send(new ReverseHeartBeatMessage(((ReverseHeartbeatPacket) packet).getFrequency()));
        } else if (packet instanceof DisconnectPacket) {
            // close is queued rather than called, because handle runs on the reader thread.
            run(this::close);
        } else {
            // Any packet not handled above is passed to the service's processor.
            processor.process(packet);
        }
    }

    /**
     * close is queued, but the failure is broadcast at once from the reader thread, so the app may
     * hear of it before the socket is closed.
     */
    private void fail(String reason) {
        LogUtil.error("PushCore " + reason);
        run(this::close);
        report(0, reason);
    }

    /**
     * Tells the app whether the channel opened (broadcast 10008).
     */
    private void report(int resultCode, String reason) {
        // resultCode 1 means logged in and 0 means failed, with the reason text.
        AppUtils.sendMsgBroadcast(context, preferences.getAppid(), 10008, "KEY_MSG_ACTION_SWITCH_CHANNEL",
                new ActionResult(resultCode, reason));
    }

    /**
     * Heartbeat intervals and their alarms: type 2 for the plain heartbeat, 3 for the smart one.
     * MPSChannel sends the heartbeat and sets the next alarm when one fires.
     */
    public class HeartbeatManager {
        /**
         * The alarm types used are 2 for the plain heartbeat and 3 for the smart one.
         */
        private final PushAlarmManager alarms;
        /**
         * Both intervals start at 240 s until the server sends its own; handle updates them from
         * the reader thread, so they are volatile.
         */
        volatile long interval = 240000L;
        volatile long smartInterval = 240000L;
        /**
         * Starts at construction time, so it is set before the first packet arrives.
         */
        volatile long lastActiveTime = SystemClock.elapsedRealtime();

        HeartbeatManager(PushAlarmManager alarms) {
            this.alarms = alarms;
        }

        public void startHeartbeat() {
            // Goes through getHeartbeatInterval, so a custom interval applies here; the smart
            // alarm always uses the server's value.
            schedule(2, getHeartbeatInterval());
        }

        public void startSmartHeartbeat() {
            schedule(3, smartInterval);
        }

        void stopHeartbeat() {
            // Both types are cancelled because either one may be running.
            alarms.cancelAlarm(2);
            alarms.cancelAlarm(3);
        }

        private void schedule(int type, long intervalMs) {
            // Cancelling first keeps at most one alarm per type when a heartbeat is restarted.
            alarms.cancelAlarm(type);
            // The first trigger falls one interval after now in elapsed realtime, such as 240000
            // ms later with the default.
            alarms.setAlarm(type, intervalMs, SystemClock.elapsedRealtime() + intervalMs);
        }

        /**
         * The app's custom interval when one is set, else the server's.
         */
        public long getHeartbeatInterval() {
            long custom = preferences.getCustomHeartbeatInterval();
            // A custom 60000 returns 60000; a custom 0 or -1 falls back to the server's interval.
            return custom > 0 ? custom : interval;
        }

        public long getSmartHeartbeatInterval() {
            return smartInterval;
        }

        /**
         * Elapsed realtime of the last packet received.
         */
        public long getLastActiveTime() {
            return lastActiveTime;
        }
    }
}
