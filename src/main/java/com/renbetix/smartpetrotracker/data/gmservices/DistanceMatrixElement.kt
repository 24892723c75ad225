/*
 * One cell of a row: a status string plus distance and duration objects, each left null when
 * missing from the JSON.
 */
package com.renbetix.smartpetrotracker.data.gmservices

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DistanceMatrixElement {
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
