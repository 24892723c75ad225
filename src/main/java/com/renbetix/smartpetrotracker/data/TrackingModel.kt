/*
 * Gson-mapped response envelope holding a message, a numeric responseCode and a Data payload left
 * untyped as Any.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TrackingModel {

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("responseCode")
    @Expose
    var responseCode: Int? = null

    @SerializedName("Data")
    @Expose
    var data: Any? = null

}
