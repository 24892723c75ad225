/*
 * Gson model only, not Parcelable; each property maps to the JSON key in its SerializedName.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.SerializedName

/**
 * A site's components (tanks, nozzles, dispensers) and its photo, sent to site/savesiteinfo and
 * kept offline as JSON until sent.
 */
class AddSiteInfo {
    /**
     * An Int here, while AddSiteData keeps SiteID as text.
     */
    @SerializedName("SiteID")
    var siteID: Int = 0
    @SerializedName("NoOfDispensers")
    var noOfDispensers: Int = 0
    @SerializedName("NoOfAGOTanks")
    var noOfAgoTanks: Int = 0
    @SerializedName("NoOfSuperTanks")
    var noOfSuperTanks: Int = 0
    @SerializedName("NoOfVPowerTanks")
    var noOfVpowerTanks: Int = 0
    @SerializedName("NoOfSuperPlusTanks")
    var noOfSuperPlusTanks: Int = 0
    @SerializedName("AGONozzleCount")
    var agoNozzleCount: Int = 0
    @SerializedName("SuperNozzleCount")
    var superNozzleCount: Int = 0
    @SerializedName("VPowerNozzleCount")
    var vPowerNozzleCount: Int = 0
    @SerializedName("SuperPlusNozzleCount")
    var superPlusNozzleCount: Int = 0
    /**
     * Stored on its own beside the per-fuel nozzle counts; nothing here keeps it equal to their
     * sum.
     */
    @SerializedName("NoOfNozzle")
    var noOfNozzle: Int = 0
    /** Uploaded path of the site photo. */
    @SerializedName("Image")
    var image: String? = null
    /**
     * Local file of the photo as Uri text, beside the uploaded path held in image.
     */
    @SerializedName("LocalImageUri")
    var localImageUri: String? = null
    /**
     * The property name is capitalised; serialization uses the CreatedDate key either way.
     */
    @SerializedName("CreatedDate")
    var CreatedDate: String? = null
    @SerializedName("Latitude")
    var latitude: Double = 0.0
    @SerializedName("Longitude")
    var longitude: Double = 0.0
}
