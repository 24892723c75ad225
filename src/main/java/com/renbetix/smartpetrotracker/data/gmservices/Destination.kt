/*
 * Same status, distance and duration shape as DistanceMatrixElement, with Gson binding each field
 * to the JSON key in its SerializedName.
 */
package com.renbetix.smartpetrotracker.data.gmservices

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Destination {
    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("distance")
    @Expose
    var distance: Distance? = null

    @SerializedName("duration")
    @Expose
    var duration: Duration? = null
}
