/*
 * Price form data for four fuels, all mapped by Gson. Each fuel has a current price, a last price,
 * a local image URI and an uploaded image URL. validations checks only the current prices and the
 * images, and returns each problem as a localized line. An empty result means the form passes.
 */
package com.renbetix.smartpetrotracker.data

import android.content.Context

import com.renbetix.smartpetrotracker.R
import com.google.gson.annotations.SerializedName

class Prices {
    @SerializedName("lastAgoPrice")
    var lastAgoPrice: String? = null

    @SerializedName("lastSuperPrice")
    var lastSuperPrice: String? = null

    @SerializedName("lastSuperPlusPrice")
    var lastSuperPlusPrice: String? = null

    @SerializedName("lastVpowerPrice")
    var lastVpowerPrice: String? = null

    @SerializedName("agoPrice")
    var agoPrice: String? = null

    @SerializedName("superPrice")
    var superPrice: String? = null

    @SerializedName("superPlusPrice")
    var superPlusPrice: String? = null

    @SerializedName("vPowerPrice")
    var vPowerPrice: String? = null

    @SerializedName("agoImageUri")
    var agoImageUri: String? = null

    @SerializedName("agoImageUrl")
    var agoImageUrl: String? = null

    @SerializedName("superImageUri")
    var superImageUri: String? = null

    @SerializedName("superImageUrl")
    var superImageUrl: String? = null

    @SerializedName("superPlusImageUri")
    var superPlusImageUri: String? = null

    @SerializedName("superPlusImageUrl")
    var superPlusImageUrl: String? = null

    @SerializedName("vPowerImageUri")
    var vPowerImageUri: String? = null

    @SerializedName("vPowerImageUrl")
    var vPowerImageUrl: String? = null

    /**
     * Runs the checks in a fixed order: agoPrice, ago image, superPrice, superPlusPrice, super
     * image, superPlus image, vPowerPrice, vPower image. A newline goes before a message only if
     * the builder already holds text, so the result never starts with a blank line.
     */
    fun validations(context: Context): String {
        val messageList = StringBuilder()
        if (agoPrice.isNullOrEmpty()) {
            messageList.append(context.getString(R.string.add_x_price, context.getString(R.string.ago)))
        }
        // A price of exactly "0" waives the image. Otherwise a missing local URI asks for an
        // image, and a URI with no uploaded URL asks for the upload. For example, agoPrice null
        // with agoImageUri null yields both the add-price and add-image messages, since null is
        // not "0". agoPrice "0" with no URI yields neither.
        if (agoImageUri == null && agoPrice != "0") {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.add_x_price_image, context.getString(R.string.ago)))
        } else if (agoImageUrl == null &&
            agoImageUri != null) {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.upload_x_price_image, context.getString(R.string.ago)))
        }
        // Both null and empty prices fail this check. The image checks compare only against "0",
        // so an empty price still requires an image.
        if (superPrice.isNullOrEmpty()) {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.add_x_price, context.getString(R.string._super)))
        }
        if (superPlusPrice.isNullOrEmpty()) {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.add_x_price, context.getString(R.string._superPlus)))
        }
        if (superImageUri == null && superPrice != "0") {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.add_x_price_image, context.getString(R.string._super)))
        } else if (superImageUrl == null &&
            superImageUri != null) {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.upload_x_price_image, context.getString(R.string._super)))
        }
        if (superPlusImageUri == null && superPlusPrice != "0") {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.add_x_price_image, context.getString(R.string._superPlus)))
        } else if (superPlusImageUrl == null &&
            superPlusImageUri != null) {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.upload_x_price_image, context.getString(R.string._superPlus)))
        }
        if (vPowerPrice.isNullOrEmpty()) {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.add_x_price, context.getString(R.string.vpower)))
        }
        // This else branch tests the URI before the URL, the reverse order of the other fuels,
        // with the same outcome.
        if (vPowerImageUri == null && vPowerPrice != "0") {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.add_x_price_image, context.getString(R.string.vpower)))
        } else if (vPowerImageUri != null &&
            vPowerImageUrl == null) {
            if (messageList.isNotEmpty()) messageList.append("\n")
            messageList.append(context.getString(R.string.upload_x_price_image, context.getString(R.string.vpower)))
        }
        // Empty when every check passed.
        return messageList.toString()
    }
}
