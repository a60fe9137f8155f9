// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.event;

/** Keys of the values events carry in their bundles. */
public interface EventKey {
    String INT_DATA = "int_data";
}
