/*
 * A mutable bean holding a scheme string, two long times and a whitelist, read and written only
 * through its accessors.
 */
package com.sina.push.model;

/**
 * A scheme to open when the screen turns on, valid from startTime to endTime (seconds; 0 = unset).
 */
public class LockScheme {
    private String scheme;
    private long startTime;
    private long endTime;
    /**
     * Starts as an empty whitelist, so getWhiteList returns a non-null object until setWhiteList
     * is given null.
     */
    private SchemeWhiteList whiteList = new SchemeWhiteList();

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public SchemeWhiteList getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(SchemeWhiteList whiteList) {
        this.whiteList = whiteList;
    }
}
