/*
 * Holds four integers and moves them through a Parcel, writing and reading them in the same
 * first-to-fourth order, which both sides must keep in step.
 */
package com.weibo.xvideo.module.view

import android.os.Parcel
import android.os.Parcelable

class ViewAttr() : Parcelable {
    /**
     * The delegated this() runs the zero initializers first, so the values read here are not
     * overwritten.
     */
    constructor(parcel: Parcel) : this() {
        first = parcel.readInt()
        second = parcel.readInt()
        third = parcel.readInt()
        fourth = parcel.readInt()
    }

    private var first = 0
    private var second = 0
    private var third = 0
    private var fourth = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(first)
        parcel.writeInt(second)
        parcel.writeInt(third)
        parcel.writeInt(fourth)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ViewAttr> {
        override fun createFromParcel(parcel: Parcel): ViewAttr {
            return ViewAttr(parcel)
        }

        override fun newArray(size: Int): Array<ViewAttr?> {
            return arrayOfNulls(size)
        }
    }
}
