/*
 * Gson model of an error response; a key absent from the JSON leaves its field null.
 */
package com.renbetix.smartpetrotracker.network

import com.google.gson.annotations.SerializedName

/**
 * Body of a non-2xx answer.
 */
class AppErrorBody {
    @SerializedName("errorDescription")
    var errorDescription: String? = null
    @SerializedName("message")
    var message: String? = null
}
