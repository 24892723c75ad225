/*
 * Duration pair from the reply: a text string and an integer value that stays 0 when the key is
 * absent.
 */
package com.renbetix.smartpetrotracker.data.gmservices

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Duration {
    @SerializedName("text")
    @Expose
    var text: String? = null

    @SerializedName("value")
    @Expose
    var value = 0
}
