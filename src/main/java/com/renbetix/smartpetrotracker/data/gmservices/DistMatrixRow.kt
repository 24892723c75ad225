/*
 * One row of the distance reply; elements stays null if the JSON omits that key.
 */
package com.renbetix.smartpetrotracker.data.gmservices

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DistMatrixRow {
    @SerializedName("elements")
    @Expose
    var elements: List<DistanceMatrixElement>? = null
}
