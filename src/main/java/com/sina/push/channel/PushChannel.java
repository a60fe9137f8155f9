/*
 * Start, stop and per-command hooks that CommandDispatcher calls on the channel it holds.
 */
package com.sina.push.channel;

import com.sina.push.model.Command;

public interface PushChannel {
    void start();

    void stop();

    void operate(Command cmd);
}
