package com.sina.push.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sina.push.service.SinaPushNewService;

/**
 * Tells which push service the app declares: SinaPushNewService when the manifest has it (commands
 * then go to it, 500 by starting it and the rest by broadcast), SinaPushService otherwise.
 */
public class PushServiceChecker {

    public static boolean isNewService(Context context) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, SinaPushNewService.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
