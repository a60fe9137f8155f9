/*
 * An immutable push message holding the source JSON, the app id and a nested MPS that carries the
 * unique id. Its Parcel form is string, int, string, and CREATOR passes the three values back
 * through the same constructor, which rebuilds the MPS.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message as the app receives it: the source JSON, the appid it is for and its MPS id.
 */
public class PushDataPacket implements Parcelable {
    private final String srcJson;
    private final int appID;
    private final MPS mps;

    public PushDataPacket(String srcJson, int appID, String uniqID) {
        this.srcJson = srcJson;
        this.appID = appID;
        // The unique id is kept only inside MPS. writeToParcel flattens it to a string, and this
        // constructor wraps it again.
        this.mps = new MPS(uniqID);
    }

    public String getSrcJson() {
        return srcJson;
    }

    public int getAppID() {
        return appID;
    }

    public MPS getMPS() {
        return mps;
    }

    @Override
    public String toString() {
        return "PushDataPacket[appID=" + appID + ", uniqID=" + mps.getUniqID() + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(srcJson);
        dest.writeInt(appID);
        dest.writeString(mps.getUniqID());
    }

    public static final Creator<PushDataPacket> CREATOR = new Creator<PushDataPacket>() {
        @Override
        public PushDataPacket createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in write order: srcJson,
            // then appID, then uniqID.
            return new PushDataPacket(in.readString(), in.readInt(), in.readString());
        }

        @Override
        public PushDataPacket[] newArray(int size) {
            return new PushDataPacket[size];
        }
    };

    public static class MPS {
        private final String uniqID;

        /**
         * Package-private, so code outside this package cannot create an MPS directly.
         */
        MPS(String uniqID) {
            this.uniqID = uniqID;
        }

        public String getUniqID() {
            return uniqID;
        }
    }
}
