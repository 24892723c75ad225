/*
 * Login request body. Gson writes device, userName and password under the annotated keys.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.SerializedName

class LoginRequest {
    @SerializedName("device")
        var device: String? = null
        @SerializedName("userName")
        var userName: String? = null
        @SerializedName("password")
        var password:String? = null
}
