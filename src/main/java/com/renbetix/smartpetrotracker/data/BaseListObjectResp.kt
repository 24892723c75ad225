/*
 * Generic Gson envelope for a JSON-array payload as List<T>, with responseCode (0 if absent) and
 * message.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BaseListObjectResp<T> {
    @SerializedName("responseCode")
    @Expose
    var responseCode: Int = 0
    @SerializedName("data")
    @Expose
    var data: List<T>? = null
    @SerializedName("message")
    @Expose
    var message: String? = null
}
