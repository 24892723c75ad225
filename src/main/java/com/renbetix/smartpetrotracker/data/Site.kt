/*
 * Site holds one site record that Gson fills from JSON using the SerializedName keys and that
 * Android passes between components as a Parcelable. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, and CREATOR is the entry point Android uses to
 * rebuild an instance. isCurrentMonthVisited, distance and isInProgress have no SerializedName, so
 * Gson maps them by their field names. When the JSON omits them, distance and statusID keep their
 * -1 defaults.
 */
package com.renbetix.smartpetrotracker.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Site(
    @SerializedName("SiteID")
    var siteID: Int = 0,

    @SerializedName("SiteName")
    var siteName: String? = null,

    @SerializedName("ProvinceID")
    var provinceID: Int = 0,

    @SerializedName("ProvinceName")
    var provinceName: String? = null,

    @SerializedName("RegionID")
    var regionID: Int = 0,

    @SerializedName("RegionName")
    var regionName: String? = null,

    @SerializedName("TerritoryID")
    var territoryID: Int = 0,

    @SerializedName("CityID")
    var cityID: Int = 0,

    @SerializedName("CityName")
    var cityName: String? = null,

    @SerializedName("SiteAddress")
    var siteAddress: String? = null,

    @SerializedName("Latitude")
    var latitude: Double? = null,

    @SerializedName("Longitude")
    var longitude: Double? = null,

    @SerializedName("LastVisitedDate")
    var lastVisitedDate: String? = null,

    @SerializedName("StatusRemarks")
    var statusRemarks: String? = null,

    @SerializedName("AgentRemarks")
    var agentRemarks: String? = null,

    @SerializedName("SiteNo")
    var siteNo: Long? = null,

    @SerializedName("TerritoryManager")
    var territoryManager: String? = null,

    @SerializedName("TerritoryManagerCellNo")
    var territoryManagerCellNo: String? = null,

    @SerializedName("Feedback")
    var feedback: String? = null,
    var isCurrentMonthVisited: Boolean = false,
    var distance: Int = -1,

    @SerializedName("StatusID")
    var statusID: Int = -1,

    var isInProgress: Boolean = false
) :
    Parcelable {
    // These aliases read and write isCurrentMonthVisited and isInProgress. The JvmName renames are
    // needed because Kotlin already generates setCurrentMonthVisited and setInProgress for the
    // is-prefixed properties, and a second setter with the same JVM signature would not compile.
    var currentMonthVisited: Boolean get() = isCurrentMonthVisited; @JvmName("setMonthVisited") set(value) { isCurrentMonthVisited = value }
    var inProgress: Boolean get() = isInProgress; @JvmName("setProgress") set(value) { isInProgress = value }

    // Starts from the all-default primary constructor and then overwrites every field. The read
    // sequence must match writeToParcel one for one, because moving a single line would shift
    // every later value into the wrong field.
    constructor(source: Parcel) : this() {
        siteID = source.readInt()
        siteName = source.readString()
        provinceID = source.readInt()
        provinceName = source.readString()
        regionID = source.readInt()
        regionName = source.readString()
        territoryID = source.readInt()
        cityID = source.readInt()
        cityName = source.readString()
        siteAddress = source.readString()
        // The nullable Double and Long fields go through readValue and writeValue, which store a
        // type tag and so can carry null, while readInt or readDouble cannot.
        latitude = source.readValue(Double::class.java.classLoader) as Double?
        longitude = source.readValue(Double::class.java.classLoader) as Double?
        lastVisitedDate = source.readString()
        statusRemarks = source.readString()
        agentRemarks = source.readString()
        siteNo = source.readValue(Long::class.java.classLoader) as Long?
        territoryManager = source.readString()
        territoryManagerCellNo = source.readString()
        feedback = source.readString()
        // Booleans travel as ints, so a stored 1 gives true and any other value gives false.
        isCurrentMonthVisited = 1 == source.readInt()
        distance = source.readInt()
        statusID = source.readInt()
        isInProgress = 1 == source.readInt()

    }

    // Writes the fields in the same order the Parcel constructor reads them. The flags argument is
    // ignored.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(siteID)
        writeString(siteName)
        writeInt(provinceID)
        writeString(provinceName)
        writeInt(regionID)
        writeString(regionName)
        writeInt(territoryID)
        writeInt(cityID)
        writeString(cityName)
        writeString(siteAddress)
        writeValue(latitude)
        writeValue(longitude)
        writeString(lastVisitedDate)
        writeString(statusRemarks)
        writeString(agentRemarks)
        writeValue(siteNo)
        writeString(territoryManager)
        writeString(territoryManagerCellNo)
        writeString(feedback)
        writeInt((if (isCurrentMonthVisited) 1 else 0))
        writeInt(distance)
        writeInt(statusID)
        writeInt((if (isInProgress) 1 else 0))
    }

    // Returning 0 declares that the parcel carries no file descriptors.
    override fun describeContents() = 0

    companion object {
        /**
         * JvmField makes CREATOR a plain static field, which is where Android's Parcelable lookup
         * expects to find it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Site> = object : Parcelable.Creator<Site> {
            override fun createFromParcel(source: Parcel): Site = Site(source)
            // The array starts filled with nulls, and the caller fills it.
            override fun newArray(size: Int): Array<Site?> = arrayOfNulls(size)
        }
    }
}
