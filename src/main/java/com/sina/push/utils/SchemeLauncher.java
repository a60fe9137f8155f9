package com.sina.push.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

/**
 * Opens a scheme of the app itself from the push service.
 */
public class SchemeLauncher {

    /**
     * A scheme is only opened while the screen is on.
     */
    public static boolean isAvailable(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static void launch(Context context, String scheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.error("no activity for scheme " + scheme);
        }
    }
}
