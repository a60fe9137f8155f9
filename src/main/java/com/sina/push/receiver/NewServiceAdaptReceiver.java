/*
 * Forwards every broadcast it receives to the push service given at construction, through
 * doChannelOperation; if that service is null, broadcasts are dropped.
 */
package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.service.SinaPushNewService;

/**
 * 将收到的broadcast交给新服务处理
 */
public class NewServiceAdaptReceiver extends BroadcastReceiver {

    private SinaPushNewService service;

    public NewServiceAdaptReceiver(SinaPushNewService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != service){
            service.doChannelOperation(intent);
        }
    }
}
