/*
 * Holds one video's thumbnail path, title and id, and makes it Parcelable by writing the three
 * strings and reading them back in the same order.
 */
package com.telvatro.kidstube

import android.os.Parcel
import android.os.Parcelable

data class VideoItem(val thumb: String, val title: String, val id: String) : Parcelable {

    /**
     * Must read in the order used by writeToParcel: thumb, then title, then id.
     */
    constructor(source: Parcel) : this(source.readString(), source.readString(), source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(thumb)
        writeString(title)
        writeString(id)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<VideoItem> = object : Parcelable.Creator<VideoItem> {
            override fun createFromParcel(source: Parcel): VideoItem = VideoItem(source)
            override fun newArray(size: Int): Array<VideoItem?> = arrayOfNulls(size)
        }
    }
}
