// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.utils;

import java.util.Locale;

public final class TimeUtil {
    private TimeUtil() {
    }

    /** Milliseconds as mm:ss, or HH:mm:ss from one hour on. */
    public static String getTimeSmartFormat(int timeMs) {
        int s = Math.max(timeMs, 0) / 1000;
        return s >= 3600
                ? String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
