/*
 * Top-level reply that Gson decodes for getDistances: a list of rows plus an overall status, each
 * null when absent.
 */
package com.renbetix.smartpetrotracker.data.gmservices

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DistanceMatrixResp {
    @SerializedName("rows")
    @Expose
    var rows: List<DistMatrixRow>? = null

    @SerializedName("status")
    @Expose
    var status: String? = null
}
