/*
 * Supplies a device identifier as a string through one getter.
 */
package com.sina.deviceidjnisdk;

public interface IDeviceId {
    String getDeviceId();
}
