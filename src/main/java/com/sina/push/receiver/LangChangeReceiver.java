/*
 * On each broadcast, reads the current language from AppUtils and saves it in PreferenceUtil; it
 * sends no command to the service.
 */
package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.AppUtils;
import com.sina.push.utils.PreferenceUtil;

/**
 * Stores the new language when the configuration changes.
 */
public class LangChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceUtil.getInstance(context).setLang(AppUtils.getLang(context));
    }
}
