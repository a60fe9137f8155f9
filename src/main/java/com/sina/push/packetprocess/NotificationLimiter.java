/*
 * A process-wide singleton that stores a maximum notification count in the push preferences file
 * under key.max.notification.count. This class only writes the value.
 */
package com.sina.push.packetprocess;

import android.content.Context;

import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushPreferences;

/**
 * Keeps the most push notifications the app wants shown at once.
 */
public class NotificationLimiter {
    private static NotificationLimiter instance;
    private final PushPreferences preferences;

    private NotificationLimiter(Context context) {
        preferences = PushPreferences.getInstance(context, PreferenceUtil.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so concurrent first calls still create one instance.
     */
    public static synchronized NotificationLimiter getInstance(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's, so the singleton does not
            // keep an Activity or Service alive.
            instance = new NotificationLimiter(context.getApplicationContext());
        }
        return instance;
    }

    public void setMaxNotificationCount(int count) {
        preferences.putInt("key.max.notification.count", count);
    }
}
