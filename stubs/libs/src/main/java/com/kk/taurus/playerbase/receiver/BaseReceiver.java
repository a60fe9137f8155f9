// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.receiver;

import android.content.Context;
import android.os.Bundle;

/** Gets the player's events once added to a ReceiverGroup; can send events of its own. */
public abstract class BaseReceiver {
    private final Context context;
    ReceiverGroup group;

    public BaseReceiver(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    /** The group's shared values; a receiver not in a group gets a fresh, empty one. */
    protected final GroupValue getGroupValue() {
        return group != null ? group.getGroupValue() : new GroupValue();
    }

    /** The player's state, or null while the group is bound to no player. */
    protected final PlayerStateGetter getPlayerStateGetter() {
        return group != null ? group.getHost() : null;
    }

    protected final void notifyReceiverEvent(int eventCode, Bundle bundle) {
        if (group != null) {
            group.dispatchReceiverEvent(this, eventCode, bundle);
        }
    }

    public void onReceiverBind() {
    }

    public void onReceiverUnBind() {
    }

    public Bundle onPrivateEvent(int eventCode, Bundle bundle) {
        return null;
    }

    public void onProducerData(String key, Object data) {
    }

    public abstract void onPlayerEvent(int eventCode, Bundle bundle);

    public abstract void onErrorEvent(int eventCode, Bundle bundle);

    public abstract void onReceiverEvent(int eventCode, Bundle bundle);
}
