/*
 * Holds one channel entry, with its icon path, name, id and type, and lets it pass between Android
 * components as a Parcelable, by writing the four strings in a fixed order and reading them back
 * in that same order.
 */
package com.telvatro.kidstube

import android.os.Parcel
import android.os.Parcelable

data class Channel(val iconFile: String, val name: String, val id: String, val type: String) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them, so changing the order in one place
     * without the other would put values into the wrong fields.
     */
    constructor(source: Parcel) : this(source.readString(), source.readString(), source.readString(), source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(iconFile)
        writeString(name)
        writeString(id)
        writeString(type)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Channel> = object : Parcelable.Creator<Channel> {
            override fun createFromParcel(source: Parcel): Channel = Channel(source)
            override fun newArray(size: Int): Array<Channel?> = arrayOfNulls(size)
        }
    }
}
