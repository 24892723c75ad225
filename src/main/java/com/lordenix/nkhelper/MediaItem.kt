package com.lordenix.nkhelper

import android.os.Parcel
import android.os.Parcelable

/**
 * One option of the image picker sheet: a drawable, its label and the id reported on selection.
 */
class MediaItem(val icon: Int, val title: String, val id: Int) : Parcelable {

    constructor(source: Parcel) : this(source.readInt(), source.readString()!!, source.readInt())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(icon)
        writeString(title)
        writeInt(id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaItem> = object : Parcelable.Creator<MediaItem> {
            override fun createFromParcel(source: Parcel): MediaItem = MediaItem(source)
            override fun newArray(size: Int): Array<MediaItem?> = arrayOfNulls(size)
        }
    }
}
