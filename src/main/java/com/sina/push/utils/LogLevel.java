/*
 * Collects the values of one service run in an insertion-ordered, synchronized map. init clears it
 * and stamps the start time, so it must come before the setters. Each setter puts or overwrites
 * one key, and the screen callbacks count events. finish stamps the end time and copies both
 * counts in.
 */
package com.sina.push.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MPS log of one service run: ids, states and events, written out by PushConfig.recordMpsLog.
 */
public class LogLevel {
    public static final int DESTROY = 4;
    /**
     * A repeated put keeps the key's first position and only replaces its value.
     */
    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /**
     * The counters reach the map only when finish is called.
     */
    private int screenOn;
    private int screenOff;

    public void init() {
        values.clear();
        screenOn = 0;
        screenOff = 0;
        values.put("start", System.currentTimeMillis());
    }

    public void finish() {
        values.put("end", System.currentTimeMillis());
        values.put("screen_on", screenOn);
        values.put("screen_off", screenOff);
    }

    public void onScreenOn() {
        screenOn++;
    }

    public void onScreenOff() {
        screenOff++;
    }

    public void setLevel(int level) {
        values.put("level", level);
    }

    public void setMessage(String message) {
        values.put("message", message);
    }

    public void setGdid(String gdid) {
        values.put("gdid", gdid);
    }

    public void setAppid(String appid) {
        values.put("appid", appid);
    }

    public void setAid(String aid) {
        values.put("aid", aid);
    }

    public void setNetStatus(String netStatus) {
        values.put("net", netStatus);
    }

    public void setPushStartAnchor(long time) {
        values.put("anchor", time);
    }

    public void setIgnoringBatteryOptimizations(boolean ignoring) {
        values.put("battery_opt_ignored", ignoring);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
