/*
 * Routes a decoded packet by its runtime class. Push and sync messages go to the owning service's
 * handler, and every other packet is logged. The service is cast to SinaPushNewService when it is
 * one, and otherwise to SinaPushService.
 */
package com.sina.push.packetprocess;

import android.app.Service;

import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.SyncMsgPacket;
import com.sina.push.service.SinaPushNewService;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

/**
 * Hands the packets PushCore does not handle itself to the push service: push messages and wesync
 * data; the rest is only logged.
 */
public class PacketProcessor {
    private final Service service;

    public PacketProcessor(Service service) {
        this.service = service;
    }

    public void process(Packet packet) {
        if (packet instanceof PushMsgPacket) {
            // Any service that is not a SinaPushNewService is cast to SinaPushService, so the
            // constructor must be given one of those two types or this cast throws
            // ClassCastException.
            if (service instanceof SinaPushNewService) {
                ((SinaPushNewService) service).handlePushMessage((PushMsgPacket) packet);
            } else {
                ((SinaPushService) service).handlePushMessage((PushMsgPacket) packet);
            }
        } else if (packet instanceof SyncMsgPacket) {
            if (service instanceof SinaPushNewService) {
                ((SinaPushNewService) service).onWesyncPacket((SyncMsgPacket) packet);
            } else {
                ((SinaPushService) service).onWesyncPacket((SyncMsgPacket) packet);
            }
        } else {
            // Other packet types end as a log line built from the packet's toString.
            LogUtil.info("PacketProcessor: " + packet);
        }
    }
}
