package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.AppUtils;
import com.sina.push.utils.PreferenceUtil;

/**
 * The Weibo client going to the background or coming back: stores the state and its time, then
 * tells the service (command 620).
 */
public class BackorForgroundReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean background = "com.sina.weibo.action.BACK_TO_BACKGROUND".equals(intent.getAction());
        PreferenceUtil preferences = PreferenceUtil.getInstance(context);
        preferences.setBackground(background);
        if (background) {
            preferences.setLastToBackTime(System.currentTimeMillis());
        } else {
            preferences.setLastToForthTime(System.currentTimeMillis());
        }
        AppUtils.sendCommand(context, 620);
    }
}
