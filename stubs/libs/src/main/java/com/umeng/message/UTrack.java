// Stand-in for Umeng push (com.umeng.message) in this project: holds the callback type of alias requests.
package com.umeng.message;

public final class UTrack {
    private UTrack() {}
    public interface ICallBack { void onMessage(boolean isSuccess, String message); }
}
