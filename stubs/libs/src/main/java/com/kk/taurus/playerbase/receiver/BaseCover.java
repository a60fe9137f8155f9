// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.receiver;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.kk.taurus.playerbase.assist.InterEvent;

/**
 * A receiver with a view, laid over the video in order of getCoverLevel() (higher on top). Its
 * requests go to the player as receiver events.
 */
public abstract class BaseCover extends BaseReceiver {
    private static final int LEVEL_LOW = 0;
    private static final int LEVEL_MEDIUM = 32;

    private final View view;

    public BaseCover(Context context) {
        super(context);
        view = onCreateCoverView(context);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onCoverAttachedToWindow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                onCoverDetachedToWindow();
            }
        });
    }

    protected abstract View onCreateCoverView(Context context);

    protected void onCoverAttachedToWindow() {
    }

    protected void onCoverDetachedToWindow() {
    }

    public final View getView() {
        return view;
    }

    public int getCoverLevel() {
        return levelLow(0);
    }

    protected final int levelLow(int priority) {
        return LEVEL_LOW + priority;
    }

    protected final int levelMedium(int priority) {
        return LEVEL_MEDIUM + priority;
    }

    protected final void setCoverVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    protected final void requestPause(Bundle bundle) {
        notifyReceiverEvent(InterEvent.CODE_REQUEST_PAUSE, bundle);
    }

    protected final void requestResume(Bundle bundle) {
        notifyReceiverEvent(InterEvent.CODE_REQUEST_RESUME, bundle);
    }

    /** Position in ms under "int_data". */
    protected final void requestSeek(Bundle bundle) {
        notifyReceiverEvent(InterEvent.CODE_REQUEST_SEEK, bundle);
    }

    /** Plays the source again from "int_data" ms. */
    protected final void requestReplay(Bundle bundle) {
        notifyReceiverEvent(InterEvent.CODE_REQUEST_REPLAY, bundle);
    }

    /** Opens the source again after an error and plays from "int_data" ms. */
    protected final void requestRetry(Bundle bundle) {
        notifyReceiverEvent(InterEvent.CODE_REQUEST_RETRY, bundle);
    }

    protected final void requestNotifyTimer() {
        notifyReceiverEvent(InterEvent.CODE_REQUEST_NOTIFY_TIMER, null);
    }

    protected final void requestStopTimer() {
        notifyReceiverEvent(InterEvent.CODE_REQUEST_STOP_TIMER, null);
    }
}
