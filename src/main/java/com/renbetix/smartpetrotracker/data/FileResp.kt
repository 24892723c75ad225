package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.SerializedName

class FileResp {
    /**
     * Name of the stored file in the folder it was uploaded to; the app keeps "site_12/<docName>",
     * relative to AppConstants.BASE_URL_IMAGE.
     */
    @SerializedName("docName")
    var docName: String? = null
}
