/*
 * Gson maps each property to the JSON key in its SerializedName, so those keys, not the Kotlin
 * names, must stay stable for the server and for drafts already saved. The Parcel constructor and
 * writeToParcel copy every field in one fixed sequence so the object can travel between screens in
 * a Bundle, and the nested Feedback, Tanker and Dispenser lists go through their own CREATOR.
 * Adding a field means adding a JSON key and putting the field at the same position in both parcel
 * methods.
 */
package com.renbetix.smartpetrotracker.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One site visit: what site/addsite receives and site/GetLastVisitedSite returns, also kept as a
 * JSON draft in preferences. The *Image fields hold uploaded paths, the *Uri fields the local
 * files; last* hold the previous visit's values shown beside the new ones.
 */
class AddSiteData() : Parcelable {
    // Visit
    @SerializedName("CreatedBy")
    var createdBy: String? = null
    /**
     * Text here, while AddSiteInfo holds the site id as an Int.
     */
    @SerializedName("SiteID")
    var siteID: String? = null
    @SerializedName("UserSelfie")
    var userSelfie: String? = null
    /**
     * visitId and statusId default to 0 and are parceled with writeInt, so they can never come
     * back null.
     */
    @SerializedName("VisitID")
    var visitId: Int = 0
    @SerializedName("StatusID")
    var statusId: Int = 0
    @SerializedName("AgentRemarks")
    var agentRemarks: String? = null
    @SerializedName("Feedback")
    var feedback: String? = null
    /**
     * Nullable; writeValue and readValue keep a missing coordinate null after parceling instead of
     * turning it into 0.0.
     */
    @SerializedName("Latitude")
    var latitude: Double? = null
    @SerializedName("Longitude")
    var longitude: Double? = null
    @SerializedName("CreatedDate")
    var createdDate: String? = null
    /**
     * The three lists may be null; writeTypedList writes a null list as a marker that
     * createTypedArrayList reads back as null.
     */
    @SerializedName("FeedbackList")
    var feedbackList: MutableList<Feedback>? = null
    @SerializedName("Tankers")
    var tankers: MutableList<Tanker>? = null
    @SerializedName("Dispensers")
    var dispensers: MutableList<Dispenser>? = null
    /**
     * Held as Uri text, since Gson and the parcel carry strings and not Uri objects.
     */
    @SerializedName("SelfieImageUri")
    var selfieImageUri: String? = null
    @SerializedName("DocImageUri")
    var docImageUri: String? = null
    @SerializedName("SignedDocumentImage")
    var signedDocumentImage: String? = null

    // Stock
    @SerializedName("AGOStock")
    var agoStock: String? = null
    /**
     * Each fuel has a reading, an Image field and an ImageUri field; the readings are strings, and
     * nothing in this class parses or checks them.
     */
    @SerializedName("AGOStockImage")
    var agoStockImage: String? = null
    @SerializedName("AGOStockImageUri")
    var agoStockImageUri: String? = null
    @SerializedName("SuperStock")
    var superStock: String? = null
    @SerializedName("SuperStockImage")
    var superStockImage: String? = null
    @SerializedName("SuperStockImageUri")
    var superStockImageUri: String? = null
    @SerializedName("VPowerStock")
    var vPowerStock: String? = null
    @SerializedName("VPowerStockImage")
    var vPowerStockImage: String? = null
    /**
     * The property name is spelled vPowerStockImageURi, but its JSON key follows the ImageUri
     * pattern of the other fuels.
     */
    @SerializedName("VPowerStockImageUri")
    var vPowerStockImageURi: String? = null
    @SerializedName("SuperPlusStock")
    var superPlusStock: String? = null
    @SerializedName("SuperPlusStockImage")
    var superPlusStockImage: String? = null
    @SerializedName("SuperPlusStockImageUri")
    var superPlusStockImageUri: String? = null
    /**
     * Previous-visit values exist for AGO, Super and VPower only; there is no SuperPlus
     * counterpart.
     */
    @SerializedName("LastAGOStock")
    var lastAgoStock: String? = null
    @SerializedName("LastSuperStock")
    var lastSuperStock: String? = null
    @SerializedName("LastVPowerStock")
    var lastVpowerStock: String? = null

    // Prices
    @SerializedName("AGOPrice")
    var agoPrice: String? = null
    @SerializedName("AGOPriceImage")
    var agoPriceImage: String? = null
    @SerializedName("AGOPriceImageUri")
    var agoPriceImageUri: String? = null
    @SerializedName("SuperPrice")
    var superPrice: String? = null
    @SerializedName("SuperPriceImage")
    var superPriceImage: String? = null
    @SerializedName("SuperPriceImageUri")
    var superPriceImageUri: String? = null
    @SerializedName("SuperPlusPrice")
    var superPlusPrice: String? = null
    @SerializedName("SuperPlusPriceImage")
    var superPlusPriceImage: String? = null
    @SerializedName("SuperPlusPriceImageUri")
    var superPlusPriceImageUri: String? = null
    @SerializedName("VPowerPrice")
    var vPowerPrice: String? = null
    @SerializedName("VPowerPriceImage")
    var vPowerPriceImage: String? = null
    @SerializedName("VPowerPriceImageUri")
    var vPowerPriceImageUri: String? = null
    @SerializedName("LastAGOPrice")
    var lastAgoPrice: String? = null
    /**
     * The property name starts with a lower-case s; serialization uses the JSON key
     * LastSuperPrice.
     */
    @SerializedName("LastSuperPrice")
    var lastsuperPrice: String? = null
    @SerializedName("LastVPowerPrice")
    var lastVpowerPrice: String? = null

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(source: Parcel) : this() {
        // Must mirror writeToParcel exactly: a single reordered or skipped read shifts every later
        // field and mixes strings and ints.
        createdBy = source.readString()
        siteID = source.readString()
        userSelfie = source.readString()
        visitId = source.readInt()
        statusId = source.readInt()
        agentRemarks = source.readString()
        feedback = source.readString()
        // readValue returns a boxed Double or null, matching writeValue; the cast keeps the null.
        latitude = source.readValue(Double::class.java.classLoader) as Double?
        longitude = source.readValue(Double::class.java.classLoader) as Double?
        createdDate = source.readString()
        // Each list is rebuilt with its element type's CREATOR, in the same order as it was
        // written.
        feedbackList = source.createTypedArrayList(Feedback.CREATOR)
        tankers = source.createTypedArrayList(Tanker.CREATOR)
        dispensers = source.createTypedArrayList(Dispenser.CREATOR)
        selfieImageUri = source.readString()
        docImageUri = source.readString()
        signedDocumentImage = source.readString()
        agoStock = source.readString()
        agoStockImage = source.readString()
        agoStockImageUri = source.readString()
        superStock = source.readString()
        superStockImage = source.readString()
        superStockImageUri = source.readString()
        vPowerStock = source.readString()
        vPowerStockImage = source.readString()
        vPowerStockImageURi = source.readString()
        superPlusStock = source.readString()
        superPlusStockImage = source.readString()
        superPlusStockImageUri = source.readString()
        lastAgoStock = source.readString()
        lastSuperStock = source.readString()
        lastVpowerStock = source.readString()
        agoPrice = source.readString()
        agoPriceImage = source.readString()
        agoPriceImageUri = source.readString()
        superPrice = source.readString()
        superPriceImage = source.readString()
        superPriceImageUri = source.readString()
        superPlusPrice = source.readString()
        superPlusPriceImage = source.readString()
        superPlusPriceImageUri = source.readString()
        vPowerPrice = source.readString()
        vPowerPriceImage = source.readString()
        vPowerPriceImageUri = source.readString()
        lastAgoPrice = source.readString()
        lastsuperPrice = source.readString()
        lastVpowerPrice = source.readString()
    }

    /**
     * Fields are written in the class's declaration order, the same order the Parcel constructor
     * reads them.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(createdBy)
        writeString(siteID)
        writeString(userSelfie)
        writeInt(visitId)
        writeInt(statusId)
        writeString(agentRemarks)
        writeString(feedback)
        // writeValue is used instead of writeDouble because latitude and longitude may be null.
        writeValue(latitude)
        writeValue(longitude)
        writeString(createdDate)
        // A null list is written as a marker, so the reader returns null instead of an empty list.
        writeTypedList(feedbackList)
        writeTypedList(tankers)
        writeTypedList(dispensers)
        writeString(selfieImageUri)
        writeString(docImageUri)
        writeString(signedDocumentImage)
        writeString(agoStock)
        writeString(agoStockImage)
        writeString(agoStockImageUri)
        writeString(superStock)
        writeString(superStockImage)
        writeString(superStockImageUri)
        writeString(vPowerStock)
        writeString(vPowerStockImage)
        writeString(vPowerStockImageURi)
        writeString(superPlusStock)
        writeString(superPlusStockImage)
        writeString(superPlusStockImageUri)
        writeString(lastAgoStock)
        writeString(lastSuperStock)
        writeString(lastVpowerStock)
        writeString(agoPrice)
        writeString(agoPriceImage)
        writeString(agoPriceImageUri)
        writeString(superPrice)
        writeString(superPriceImage)
        writeString(superPriceImageUri)
        writeString(superPlusPrice)
        writeString(superPlusPriceImage)
        writeString(superPlusPriceImageUri)
        writeString(vPowerPrice)
        writeString(vPowerPriceImage)
        writeString(vPowerPriceImageUri)
        writeString(lastAgoPrice)
        writeString(lastsuperPrice)
        writeString(lastVpowerPrice)
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddSiteData> = object : Parcelable.Creator<AddSiteData> {
            override fun createFromParcel(source: Parcel): AddSiteData = AddSiteData(source)
            // Used when arrays of AddSiteData are unparceled; every slot starts as null.
            override fun newArray(size: Int): Array<AddSiteData?> = arrayOfNulls(size)
        }
    }
}
