package com.sina.push.connection.network.status;

/**
 * The ordinal is what PreferenceUtil stores: 0 mobile, 1 wifi, anything else unknown.
 */
public enum NetStatus {
    MOBILE, WIFI, UNKNOW
}
