/*
 * Queues envelopes onto a single-thread executor that start creates and stop shuts down, so
 * delivery runs off the caller's thread in submission order. A PacketEnvelope becomes a broadcast
 * to its app. Upload and business envelopes become commands sent through the channel of whichever
 * of the two service types owns this dispatcher.
 */
package com.sina.push.service;

import android.app.Service;

import com.sina.push.channel.CommandDispatcher;
import com.sina.push.model.Command;
import com.sina.push.service.message.BusinessEnvelope;
import com.sina.push.service.message.MessageEnvelope;
import com.sina.push.service.message.PacketEnvelope;
import com.sina.push.service.message.UploadEnvelope;
import com.sina.push.task.TaskExecutor;
import com.sina.push.utils.AppUtils;

import java.util.concurrent.ExecutorService;

/**
 * Delivers envelopes in order on its own thread: a received push message is broadcast to the app
 * (action 10001, extra KEY_MSG_MPS_PUSH_DATA); upload and business data go to the channel as
 * commands 608 and 613.
 */
public class MessageDispatcher {
    private final Service service;
    private ExecutorService executor;

    public MessageDispatcher(Service service) {
        this.service = service;
    }

    /**
     * Must run before dispatch; until then executor is null and dispatch drops every envelope
     * without error.
     */
    public void start() {
        executor = TaskExecutor.single("push-dispatch");
    }

    public void stop() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    public void dispatch(final MessageEnvelope envelope) {
        // Before start or after stop, the envelope is dropped. The isShutdown check keeps a closed
        // executor from throwing RejectedExecutionException here.
        if (executor != null && !executor.isShutdown()) {
            executor.execute(() -> deliver(envelope));
        }
    }

    private void deliver(MessageEnvelope envelope) {
        if (envelope instanceof PacketEnvelope) {
            AppUtils.sendMsgBroadcast(service.getApplicationContext(), envelope.getAppId(), 10001,
                    "KEY_MSG_MPS_PUSH_DATA", ((PacketEnvelope) envelope).getPacket());
            return;
        }
        // The command is filled in only for upload and business envelopes; any other type returns
        // without sending anything.
        Command command = new Command();
        if (envelope instanceof UploadEnvelope) {
            command.setCmdCode(608);
            command.setExtra(((UploadEnvelope) envelope).getMessage());
        } else if (envelope instanceof BusinessEnvelope) {
            command.setCmdCode(613);
            command.setExtra(((BusinessEnvelope) envelope).getMessage());
        } else {
            return;
        }
        // The channel is looked up on each delivery. When it is null, the command is dropped.
        CommandDispatcher channel = service instanceof SinaPushNewService
                ? ((SinaPushNewService) service).getChannel() : ((SinaPushService) service).getChannel();
        if (channel != null) {
            channel.dispatch(command);
        }
    }
}
