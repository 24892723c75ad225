/*
 * Feedback item that Gson maps from the annotated JSON keys and that Android can pass between
 * components as a Parcelable. The parcel constructor reads the fields back in exactly the order
 * that writeToParcel writes them.
 */
package com.renbetix.smartpetrotracker.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Feedback(
    @SerializedName("Comment")
    var comment: String? = null,
    @SerializedName("FeedbackID")
    var feedbackID: Int? = null,
    @SerializedName("Image")
    var image: String? = null,
    @SerializedName("Description")
    var feedbackText: String? = null,
    @SerializedName("isChecked")
    var isChecked: Boolean = false,
    @SerializedName("localImageUri")
    var localImageUri: String?= null
): Parcelable {
    /**
     * The reads must match writeToParcel field for field. Reordering either side would shift
     * values into the wrong properties.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        1 == source.readInt(),
        source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(comment)
        // writeValue is used so that a null ID survives the round trip. It pairs with readValue
        // cast to Int? in the parcel constructor.
        writeValue(feedbackID)
        writeString(image)
        writeString(feedbackText)
        writeInt((if (isChecked) 1 else 0))
        writeString(localImageUri)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Feedback> = object : Parcelable.Creator<Feedback> {
            override fun createFromParcel(source: Parcel): Feedback = Feedback(source)
            override fun newArray(size: Int): Array<Feedback?> = arrayOfNulls(size)
        }
    }
}
