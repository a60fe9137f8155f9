/*
 * An immutable result code and reason. It is written to a Parcel as an int and then a string, and
 * CREATOR reads them back in that same order.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of opening the push channel: result code 1 when it is open, 0 with a reason otherwise.
 */
public class ActionResult implements Parcelable {
    private final int resultCode;
    private final String reason;

    public ActionResult(int resultCode, String reason) {
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel: int first, then string. Swapping either side
        // would misread the parcel. A null reason travels as null.
        dest.writeInt(resultCode);
        dest.writeString(reason);
    }

    public static final Creator<ActionResult> CREATOR = new Creator<ActionResult>() {
        @Override
        public ActionResult createFromParcel(Parcel in) {
            return new ActionResult(in.readInt(), in.readString());
        }

        @Override
        public ActionResult[] newArray(int size) {
            return new ActionResult[size];
        }
    };
}
