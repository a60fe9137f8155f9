/*
 * Routes each Command from a push service by its command code, holding at most one PushChannel at
 * a time and saving setup values through PreferenceUtil. dispatch is synchronized, so creating,
 * stopping and forwarding to the channel never interleave between callers. init runs before the
 * channel is created, so the stored values are already in place when it starts.
 */
package com.sina.push.channel;

import android.app.Service;

import com.sina.push.datacenter.PushConfig;
import com.sina.push.model.Command;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

/**
 * Runs the push service's commands: 500 stores the initPushChannel parameters and opens the MPS
 * channel, 501 closes it and stops the service, the others go to the open channel.
 */
public class CommandDispatcher {
    private final Service service;
    private final PreferenceUtil preferences;
    /**
     * Null until a 500 command with channel code 0 creates it, and reset to null by 501.
     */
    private PushChannel channel;

    public CommandDispatcher(Service service) {
        this.service = service;
        preferences = PreferenceUtil.getInstance(service);
    }

    public synchronized void dispatch(Command cmd) {
        LogUtil.info("CommandDispatcher.dispatch: " + cmd);
        switch (cmd.getCmdCode()) {
            case 500:
                init(cmd.getParams());
                // A 500 with a nonzero channel code and no channel creates nothing. With a channel
                // already open the command is forwarded instead, so repeating init never starts a
                // second channel.
                if (channel == null && cmd.getChannelCode() == 0) {
                    channel = service instanceof SinaPushNewService
                            ? new MPSChannel((SinaPushNewService) service) : new MPSChannel((SinaPushService) service);
                    channel.start();
                } else if (channel != null) {
                    channel.operate(cmd);
                }
                break;
            case 501:
                // The init flag is cleared whether or not a channel existed.
                preferences.setPushInit(0);
                if (channel != null) {
                    channel.stop();
                    channel = null;
                }
                if (service instanceof SinaPushNewService) {
                    ((SinaPushNewService) service).stopSelfDelayed();
                } else {
                    ((SinaPushService) service).stopSelfDelayed();
                }
                break;
            default:
                if (channel != null) {
                    channel.operate(cmd);
                }
                break;
        }
    }

    /**
     * initPushChannel parameters: appid, channel id ("0" MPS), from, wm, and optionally uid, gsid.
     */
    private void init(String[] params) {
        // With fewer than four parameters, every stored value and the init flag stay as they were.
        if (params == null || params.length < 4) {
            return;
        }
        preferences.setAppid(params[0]);
        preferences.setChannelId(params[1]);
        preferences.setPushChannelType(PushConfig.parsePushChannelType(params[1]));
        preferences.setFrom(params[2]);
        preferences.setWM(params[3]);
        // uid and gsid are stored only when exactly six values are given; five or seven skip them.
        if (params.length == 6) {
            preferences.setUid(params[4]);
            preferences.setGsid(params[5]);
        }
        preferences.setPushInit(1);
    }
}
