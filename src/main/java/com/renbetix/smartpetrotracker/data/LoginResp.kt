/*
 * Login response mapped by Gson: a token plus the user object's data.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LoginResp {
    @Expose
    @SerializedName("token")
    var token: String? = null
    @SerializedName("user")
    var userData: UserData? = null
}
