/*
 * Wraps one SharedPreferences file. getInstance opens it by name and mode, and the getters return
 * the stored value or the given default. Each put writes one key with apply, which updates memory
 * at once and disk in the background.
 */
package com.sina.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences of one name.
 */
public class PushPreferences {
    private final SharedPreferences prefs;

    private PushPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PushPreferences getInstance(Context context, String name, int mode) {
        return new PushPreferences(context.getSharedPreferences(name, mode));
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        // Every put opens its own editor, so several puts are separate writes.
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
