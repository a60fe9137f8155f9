/*
 * Wraps a byte array as a Parcelable. writeToParcel writes it with writeByteArray, and CREATOR
 * rebuilds it through createByteArray and setPacket. A null packet is written as null and comes
 * back as null.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wesync data broadcast to the app.
 */
public class WesyncData implements Parcelable {
    private byte[] packet;

    public WesyncData() {
    }

    public byte[] getPacket() {
        return packet;
    }

    public void setPacket(byte[] packet) {
        this.packet = packet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(packet);
    }

    public static final Creator<WesyncData> CREATOR = new Creator<WesyncData>() {
        @Override
        public WesyncData createFromParcel(Parcel in) {
            WesyncData data = new WesyncData();
            // createByteArray is the read counterpart of writeByteArray: it reads the length
            // prefix and then the bytes.
            data.setPacket(in.createByteArray());
            return data;
        }

        @Override
        public WesyncData[] newArray(int size) {
            return new WesyncData[size];
        }
    };
}
