/*
 * Gson model for an app version and its publish date, both nullable strings.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppVersion {
    @SerializedName("ApplicationVersion")
    @Expose
    var applicationVersion: String? = null
    @SerializedName("PublishDate")
    @Expose
    var publishDate: String? = null

}
