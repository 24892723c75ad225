package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.SerializedName

class FileResp {
    /**
     * Path of the stored file relative to AppConstants.BASE_URL_IMAGE, e.g. "site_12/abc.jpg".
     */
    @SerializedName("docName")
    var docName: String? = null
}
