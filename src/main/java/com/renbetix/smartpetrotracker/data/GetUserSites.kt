package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.SerializedName

/**
 * Request body of GetSitesByUser: the user and where the device is.
 */
class GetUserSites {
    @SerializedName("UserID")
    var userId: Int = 0
    @SerializedName("Latitude")
    var latitude: Double = 0.0
    @SerializedName("Longitude")
    var longitude: Double = 0.0
}
