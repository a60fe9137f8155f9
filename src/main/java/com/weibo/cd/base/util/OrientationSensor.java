package com.weibo.cd.base.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Reports, from the device's orientation sensor, when the phone is turned to landscape or back to
 * portrait, whatever orientation the screen itself is locked to. Listens between enable() and
 * disable().
 */
public class OrientationSensor extends OrientationEventListener {

    public interface OnOrientationListener {

        /**
         * orientation is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
         */
        default void onPortrait(int orientation) {
        }

        /**
         * orientation is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE or
         * SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
         */
        void onLandscape(int orientation);
    }

    private final OnOrientationListener listener;
    /**
     * The last orientation reported; the phone is taken to start upright.
     */
    private int current = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public OrientationSensor(Activity activity, OnOrientationListener listener) {
        super(activity);
        this.listener = listener;
    }

    /**
     * degrees is the clockwise turn of the phone from upright; readings between the ranges below
     * leave the last orientation as it is.
     */
    @Override
    public void onOrientationChanged(int degrees) {
        int orientation;
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        } else if (degrees >= 60 && degrees <= 120) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (degrees >= 240 && degrees <= 300) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (degrees <= 30 || degrees >= 330) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            return;
        }
        if (orientation == current) {
            return;
        }
        current = orientation;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            listener.onPortrait(orientation);
        } else {
            listener.onLandscape(orientation);
        }
    }
}
