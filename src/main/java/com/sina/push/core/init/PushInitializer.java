/*
 * Samples the active network once through ConnectivityManager and stores it as a NetStatus in
 * PreferenceUtil; PushCore.refreshNetwork calls it to refresh that value. A connected network that
 * isn't wifi counts as mobile, and a missing, disconnected or failing lookup stores UNKNOW.
 */
package com.sina.push.core.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sina.push.connection.network.status.NetStatus;
import com.sina.push.utils.PreferenceUtil;

/**
 * Records the current network (wifi, mobile or none) for the channel to decide on connecting.
 */
public class PushInitializer {

    @SuppressWarnings("deprecation")
    public static void init(Context context) {
        NetStatus status = NetStatus.UNKNOW;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                status = info.getType() == ConnectivityManager.TYPE_WIFI ? NetStatus.WIFI : NetStatus.MOBILE;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        PreferenceUtil.getInstance(context).setNetStatus(status);
    }
}
