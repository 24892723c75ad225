/*
 * Holds one dispenser entry: its reading, measurement, tank number, image references and lock
 * flags, with Gson keys set by the annotations and Android Parcel support so the entry can be
 * passed between components. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must always change together. validations collects a
 * message for each missing field, headed by the dispenser's 1-based number, and returns an empty
 * string when nothing is missing.
 */
package com.renbetix.smartpetrotracker.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.renbetix.smartpetrotracker.R
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

/**
 * tankNumber defaults to "1", so a newly built entry already passes the tank-number check in
 * validations, while both image URIs default to null and so fail it.
 */
data class Dispenser(
    @SerializedName("DispenserType")
    var dispenserType: String? = "",

    @SerializedName("Latitude")
    var latitude: String? = null,

    @SerializedName("Longitude")
    var longitude: String? = null,

    @SerializedName("Value")
    var value: String? = "",

    @SerializedName("Image")
    var image: String? = null,

    @SerializedName("Measurement")
    var measurement: String? = "",

    @SerializedName("Unit")
    var unitNo: String? = "",

    @SerializedName("tank_number")
    var tankNumber: String? = "1",

    @SerializedName("MeterReversed")
    var meterReversed: Int = 0,

    @SerializedName("MeasurementImage")
    var measurementImage: String? = null,

    @SerializedName("ImageLocalUri")
    var imageUri: String? = null,

    @SerializedName("ImageMeasurementLocalUri")
    var measurementImageUri: String? = null,

    @SerializedName("isLockedType")
    var isLockedType: Boolean = false,

    @SerializedName("isLockedUnit")
    var isLockedUnit: Boolean = false,

    @SerializedName("isLockedTankerNo")
    var isLockedTankerNo: Boolean = false,

    @SerializedName("lastValue")
    var lastReading: String? = "",

    @SerializedName("lastMeasurement")
    var lastMeasurement: String? = "",

    @SerializedName("lastTankerNo")
    var lastTankerNo: String? = ""
) : Parcelable {

    /**
     * Arguments follow writeToParcel's order: the ninth is the Int meterReversed, and the three
     * lock flags are read back from ints, where any value other than 1 becomes false.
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
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order is the wire format the Parcel constructor reads; adding or moving a field here
     * without mirroring it there shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.dispenserType)
        dest.writeString(this.latitude)
        dest.writeString(this.longitude)
        dest.writeString(this.value)
        dest.writeString(this.image)
        dest.writeString(this.measurement)
        dest.writeString(this.unitNo)
        dest.writeString(this.tankNumber)
        dest.writeInt(this.meterReversed)
        dest.writeString(this.measurementImage)
        dest.writeString(this.imageUri)
        dest.writeString(this.measurementImageUri)
        dest.writeInt((if (this.isLockedType) 1 else 0))
        dest.writeInt((if (this.isLockedUnit) 1 else 0))
        dest.writeInt((if (this.isLockedTankerNo) 1 else 0))
        dest.writeString(this.lastReading)
        dest.writeString(this.lastMeasurement)
        dest.writeString(this.lastTankerNo)
    }

    /**
     * Each failed check adds a newline only when text already exists, so the first message never
     * starts with a blank line and there is no trailing newline. For example, with value empty and
     * imageUri null, the result is the header, the reading message and the image message, each on
     * its own line.
     */
    fun validations(index: Int, context: Context): String {
        val stringBuilder = StringBuilder()
        if(tankNumber.isNullOrEmpty()) {
            stringBuilder.append(context.getString(R.string.enter_tank_no))
        }
        if(value.isNullOrEmpty()) {
            if (stringBuilder.isNotEmpty())
                stringBuilder.append("\n")
            stringBuilder.append(context.getString(R.string.enter_dispenser_reading))
        }
        if(measurement.isNullOrEmpty()) {
            if (stringBuilder.isNotEmpty())
                stringBuilder.append("\n")
            stringBuilder.append(context.getString(R.string.enter_measurement_value))
        }
        // The two branches are exclusive, so at most one image message appears: a missing local
        // URI is reported instead of a missing image.
        if(imageUri == null) {
            if (stringBuilder.isNotEmpty())
                stringBuilder.append("\n")
            stringBuilder.append(context.getString(R.string.add_dispenser_image))
        } else if(image == null) {
            if (stringBuilder.isNotEmpty())
                stringBuilder.append("\n")
            stringBuilder.append(context.getString(R.string.retry_uploading_dispenser_image))
        }
        if(measurementImageUri == null) {
            if (stringBuilder.isNotEmpty())
                stringBuilder.append("\n")
            stringBuilder.append(context.getString(R.string.add_dispenser_measurement_image))
        } else if(measurementImage == null) {
            if (stringBuilder.isNotEmpty())
                stringBuilder.append("\n")
            stringBuilder.append(context.getString(R.string.retry_uploading_dispenser_measurement_image))
        }
        // The bold header is inserted only when errors exist, so callers can treat an empty result
        // as valid; index is 0-based, so index 2 is shown as 3.
        return stringBuilder.apply {
            if(stringBuilder.isNotEmpty())
                insert(0, "<b>" + context.getString(R.string.dispenser) + " " + (index + 1) + "</b>\n")
        }.toString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Dispenser> = object : Parcelable.Creator<Dispenser> {
            override fun createFromParcel(source: Parcel): Dispenser {
                return Dispenser(source)
            }

            override fun newArray(size: Int): Array<Dispenser?> {
                return arrayOfNulls(size)
            }
        }
    }
}
