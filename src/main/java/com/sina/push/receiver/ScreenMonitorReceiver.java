package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.AppUtils;

/**
 * Screen on and off become the service commands 605 and 618.
 */
public class ScreenMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.sendCommand(context, Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? 605 : 618);
    }
}
