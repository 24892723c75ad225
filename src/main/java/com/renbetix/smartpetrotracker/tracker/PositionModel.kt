package com.renbetix.smartpetrotracker.tracker

import com.google.gson.annotations.SerializedName

/**
 * One tracking point sent to site/SaveTracking.
 */
class PositionModel {
    @SerializedName("UserID")
    var userId: Int = 0
    @SerializedName("DeviceID")
    var deviceId: String? = null
    @SerializedName("Latitude")
    var latitude: Double = 0.0
    @SerializedName("Longitude")
    var longitude: Double = 0.0
    /** Device time in AppConstants.SERVER_DATE_FORMAT, UTC. */
    @SerializedName("CreatedDate")
    var createdDate: String? = null
}
