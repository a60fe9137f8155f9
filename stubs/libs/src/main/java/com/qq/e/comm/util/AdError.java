// Stand-in for the GDT ad SDK (com.qq.e) in this project: why an ad request failed.
package com.qq.e.comm.util;

public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /** The answer to every request here: there is no ad to fill it. */
    public static AdError noAd() {
        return new AdError(5004, "No ad: the ad service is not available in this build");
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorMsg() { return errorMsg; }
}
