// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.receiver;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Receivers and covers keyed by name, with the values they share, bound to at most one player. */
public class ReceiverGroup {
    /** The player a group is bound to: it answers state queries and handles receiver events. */
    public interface Host extends PlayerStateGetter, OnReceiverEventListener {
        void onReceiversChanged();
    }

    public interface OnLoopListener {
        void onEach(BaseReceiver receiver);
    }

    private final Map<String, BaseReceiver> receivers = new LinkedHashMap<>();
    private final GroupValue groupValue = new GroupValue();
    private Host host;

    /** A receiver added under a key already in use replaces the old one. */
    public void addReceiver(String key, BaseReceiver receiver) {
        BaseReceiver old = receivers.put(key, receiver);
        if (old != null && old != receiver) {
            old.group = null;
            old.onReceiverUnBind();
        }
        receiver.group = this;
        receiver.onReceiverBind();
        if (host != null) {
            host.onReceiversChanged();
        }
    }

    public void removeReceiver(String key) {
        BaseReceiver old = receivers.remove(key);
        if (old != null) {
            old.group = null;
            old.onReceiverUnBind();
            if (host != null) {
                host.onReceiversChanged();
            }
        }
    }

    public GroupValue getGroupValue() {
        return groupValue;
    }

    /** Runs over a copy, so receivers may be added or removed meanwhile. */
    public void forEach(OnLoopListener listener) {
        for (BaseReceiver r : new ArrayList<>(receivers.values())) {
            listener.onEach(r);
        }
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    /** A receiver's event goes to the other receivers, then to the player. */
    void dispatchReceiverEvent(BaseReceiver sender, int eventCode, Bundle bundle) {
        forEach(r -> {
            if (r != sender) r.onReceiverEvent(eventCode, bundle);
        });
        if (host != null) {
            host.onReceiverEvent(eventCode, bundle);
        }
    }
}
