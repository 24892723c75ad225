/*
 * Generic Gson envelope holding one T payload, with responseCode defaulting to 0 and a nullable
 * message.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BaseSingleObjectResp<T> {
    @SerializedName("responseCode")
    @Expose
    var responseCode: Int = 0
    @SerializedName("data")
    @Expose
    var data: T? = null
    @SerializedName("message")
    @Expose
    var message: String? = null
}
