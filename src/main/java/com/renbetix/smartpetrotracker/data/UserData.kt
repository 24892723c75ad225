/*
 * Gson-mapped user record whose fields are matched to JSON keys such as UserID and FirstName.
 * Because the class has a no-argument constructor, keys missing from the JSON leave the defaults
 * in place: 0 for ids, false for flags, and null for text.
 */
package com.renbetix.smartpetrotracker.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserData {

    @SerializedName("CreatedBy")
    @Expose
    var createdBy: Int = 0

    @SerializedName("CreatedDate")
    @Expose
    var createdDate: String? = null

    @SerializedName("Email")
    @Expose
    var email: String? = null

    @SerializedName("FirstName")
    @Expose
    var firstName: String? = null

    @SerializedName("IsActive")
    @Expose
    var isActive: Boolean = false

    @SerializedName("IsAdmin")
    @Expose
    var isAdmin: Boolean = false

    @SerializedName("IsBlock")
    @Expose
    var isBlock: Boolean = false

    @SerializedName("LastName")
    @Expose
    var lastName: String? = null

    @SerializedName("ModifiedBy")
    @Expose
    var modifiedBy: String? = null

    @SerializedName("ModifiedDate")
    @Expose
    var modifiedDate: String? = null

    @SerializedName("UserID")
    @Expose
    var userID: Int = 0

    @SerializedName("UserName")
    @Expose
    var userName: String? = null

    /**
     * Built on every access and has no backing field, so Gson neither reads nor writes it. A null
     * part appears as the text "null" in the result.
     */
    val fullName: String get() {
        return "$firstName $lastName"
    }

}
