/*
 * Reacts to the proxy-changed broadcast by closing the current wesync connection and sending
 * command 607 on channel 0 to the push service. The command carries the new proxy string and a "1"
 * or "0" flag taken from the stored proxy-enabled preference. PushServiceChecker.isNewService
 * decides which service gets it and how: the new service receives a broadcast, and the older
 * service is started with a service intent. Any other action is ignored.
 */
package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.PushManager;
import com.sina.push.utils.AppUtils;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushServiceChecker;

public class ProxyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null){
            return;
        }
        if ("com.sina.push.msg.proxychanged".equals(intent.getAction())){
            LogUtil.info("ProxyReceiver proxyChange");
            PushManager.getInstance(context).shutDownWesyncConnect();
            String proxyStr = intent.getStringExtra("key.command.param");
            String needProxyStr = PreferenceUtil.getInstance(context).isProxyEnabled()?"1":"0";
            String[] proxyParams = {proxyStr,needProxyStr};
            boolean useNewService = PushServiceChecker.isNewService(context);
            // Each service listens on its own action, so the action has to be chosen before the
            // intent is built.
            String ACTION_CHANNEL_OPERATION = useNewService?"com.sina.new.pushservice.adapter.action.1004":"sina.push.action.service.1004";
            Intent changeProxyIntent = new Intent(ACTION_CHANNEL_OPERATION);
            changeProxyIntent.putExtra("key.command", 607);
            changeProxyIntent.putExtra("key.command.channel", 0);
            changeProxyIntent.putExtra("key.command.params", proxyParams);
            if (useNewService){
                context.sendBroadcast(changeProxyIntent);
            }else {
                // The older service is reached by starting it, so the action is first resolved
                // into a concrete service intent.
                Intent serviceIntent = AppUtils.resolveServiceIntent(context, changeProxyIntent);
                AppUtils.startService(context, serviceIntent);
            }
        }
    }
}
