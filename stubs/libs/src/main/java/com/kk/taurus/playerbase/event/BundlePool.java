// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.event;

import android.os.Bundle;

/** Hands out empty bundles for event data. */
public final class BundlePool {
    private BundlePool() {
    }

    public static Bundle obtain() {
        return new Bundle();
    }
}
