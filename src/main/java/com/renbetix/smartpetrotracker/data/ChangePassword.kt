/*
 * Immutable Gson request body with a user id and the old and new passwords.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.SerializedName

class ChangePassword(
    @SerializedName("userId")
    val userId : Int,
    @SerializedName("oldPassword")
    val oldPassword : String,
    @SerializedName("newPassword")
    val newPassword : String
)
