// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.assist;

import android.os.Bundle;

import com.kk.taurus.playerbase.event.EventKey;

/** Turns covers' request events into calls on the player; subclasses may add their own. */
public class OnAssistPlayEventHandler {
    public void onAssistHandle(AssistPlay assist, int eventCode, Bundle bundle) {
        if (assist == null) {
            return;
        }
        int pos = bundle != null ? bundle.getInt(EventKey.INT_DATA) : 0;
        switch (eventCode) {
            case InterEvent.CODE_REQUEST_PAUSE:
                assist.pause();
                break;
            case InterEvent.CODE_REQUEST_RESUME:
                assist.resume();
                break;
            case InterEvent.CODE_REQUEST_SEEK:
                assist.seekTo(pos);
                break;
            case InterEvent.CODE_REQUEST_REPLAY:
            case InterEvent.CODE_REQUEST_RETRY:
                assist.rePlay(pos);
                break;
            default:
                break;
        }
    }
}
