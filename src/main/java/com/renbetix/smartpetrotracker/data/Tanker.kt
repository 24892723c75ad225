/*
 * Holds one tank's reading for a visit, with fields Gson maps to JSON keys, a check that turns
 * missing or out-of-range values into readable error text, and Parcelable support. The Parcel
 * constructor and writeToParcel must handle the fields in the same order. All numeric values are
 * held as strings and are parsed only inside validations.
 */
package com.renbetix.smartpetrotracker.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.R
import com.google.gson.annotations.SerializedName

data class Tanker(
    @SerializedName("TankerType")
    var tankerType: String? = "",

    @SerializedName("Latitude")
    var latitude: String? = null,

    @SerializedName("Longitude")
    var longitude: String? = null,

    @SerializedName("Value")
    var value: String? = "",

    @SerializedName("Image")
    var image: String? = null,

    @SerializedName("TankerNo")
    var tankNo: String? = "",

    @SerializedName("TankerCapacity")
    var tankCapacity: String? = "",

    @SerializedName("TankerDip")
    var tankDipValue: String? = "",

    @SerializedName("TodayRecievedStock")
    var todayReceivedStock: String? = "",

    @SerializedName("ImageLocalUri")
    var imageUri: String? = null,

    @SerializedName("lastReading")
    var lastReading: String? = "",

    @SerializedName("LastTankerCapacity")
    var lastTankerCapacity: String? = "",

    @SerializedName("lastTankerDip")
    var lastTankerDipValue: String? = "",

    @SerializedName("lastVisitDayRecievedStock")
    var lastVisitDayRecievedStock: String? = "",

    @SerializedName("isLockedType")
    var isLockedType: Boolean = false

) : Parcelable {


    /**
     * Reads fourteen strings and then one int, in exactly the order writeToParcel writes them; an
     * int of 1 means isLockedType is true. Reordering either side shifts every field into the
     * wrong property.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        1 ==  source.readInt()
    )

    /**
     * Returns an empty string when every check passes. Otherwise it returns newline-separated
     * messages under a bold heading made from the tanker string plus index + 1, so index 0 is
     * labelled 1.
     */
    fun validations(index: Int, context: Context): String {

        val errorText: StringBuilder = StringBuilder()

        if (this.tankNo.isNullOrEmpty()) {
            errorText.append(context.getString(R.string.enter_tank_no))
        }
        if (this.tankDipValue.isNullOrEmpty()) {
            // A newline is added only when text already exists, so messages are separated with no
            // leading newline.
            if (errorText.isNotEmpty()) {
                errorText.append("\n")
            }
            errorText.append(context.getString(R.string.add_dip_reading))
        }
        if (this.value.isNullOrEmpty()) {
            if (errorText.isNotEmpty()) {
                errorText.append("\n")
            }
            errorText.append(context.getString(R.string.enter_tanker_reading))
        } else if (!this.tankCapacity.isNullOrEmpty()) {
            val capacity = tankCapacity!!.toDouble()
            val reading = value!!.toDouble()
            if (reading > ( capacity+AppConstants.OVER_TANK_CAPACITY_LIMIT )) {
                if (errorText.isNotEmpty()) {
                    errorText.append("\n")
                }
                errorText.append("Tank reading can not be greater than ${capacity+AppConstants.OVER_TANK_CAPACITY_LIMIT}")
            }
        }
        // This check runs separately from the limit check above, so a reading with no capacity
        // still gets this message.
        if (this.tankCapacity.isNullOrEmpty()) {
            if (errorText.isNotEmpty()) {
                errorText.append("\n")
            }
            errorText.append(context.getString(R.string.add_tank_capacity))
        }

        // A null imageUri gives the add-image message. An imageUri that is set while image is
        // still null gives the retry message instead.
        if (this.imageUri == null) {
            if (errorText.isNotEmpty()) {
                errorText.append("\n")
            }
            errorText.append(context.getString(R.string.add_tanker_image))
        } else if (this.image == null) {
            if (errorText.isNotEmpty()) {
                errorText.append("\n")
            }
            errorText.append(context.getString(R.string.retry_uploading_tanker_image))
        }

        if (errorText.isNotEmpty()) {
            // The heading is inserted at position 0 after all checks have run, so it appears once
            // and only when there is at least one error.
            errorText.insert(
                0,
                "<b>" + context.getString(R.string.tanker) + " " + (index + 1) + "</b>\n"
            )
        }
        return errorText.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(tankerType)
        writeString(latitude)
        writeString(longitude)
        writeString(value)
        writeString(image)
        writeString(tankNo)
        writeString(tankCapacity)
        writeString(tankDipValue)
        writeString(todayReceivedStock)
        writeString(imageUri)
        writeString(lastReading)
        writeString(lastTankerCapacity)
        writeString(lastTankerDipValue)
        writeString(lastVisitDayRecievedStock)
        // The Boolean is written as 1 or 0 because the Parcel constructor decodes it with readInt.
        writeInt((if(isLockedType) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tanker> = object : Parcelable.Creator<Tanker> {
            override fun createFromParcel(source: Parcel): Tanker = Tanker(source)
            override fun newArray(size: Int): Array<Tanker?> = arrayOfNulls(size)
        }
    }


}
