package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.AppUtils;

/**
 * Plugging or unplugging the charger makes the service check its connection (command 602).
 */
public class BatteryStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.sendCommand(context, 602);
    }
}
