package com.sina.push.utils;

/**
 * The push server PushCore connects to while PushConfig.ipDebuggable is on; set through
 * PushManager.setDebugIP and setDebugPort. Static, so it holds in the process that sets it.
 */
public class DebugEndpoint {
    public static String debugIp;
    public static int debugPort;
}
