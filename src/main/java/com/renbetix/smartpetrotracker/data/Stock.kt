/*
 * Stock carries each fuel's stock reading as a string, plus a local image URI, an image URL and
 * last readings, all mapped to JSON keys by Gson. validations checks four products in a fixed
 * order (AGO, Super, V-Power, Super Plus) and joins any localized problem messages with newlines.
 * An empty result means every check passed.
 */
package com.renbetix.smartpetrotracker.data

import android.content.Context
import com.renbetix.smartpetrotracker.R
import com.google.gson.annotations.SerializedName

class Stock {

    @SerializedName("SuperStock")
    var superStock: String? = null

    @SerializedName("SuperPlusStock")
    var superPlusStock: String? = null

    @SerializedName("AGOStock")
    var agoStock: String? = null

    /**
     * The JSON keys here differ from the property names, for example PowerStock maps to
     * vPowerStock, so a rename must keep the annotation value unchanged.
     */
    @SerializedName("PowerStock")
    var vPowerStock: String? = null

    @SerializedName("SuperStockImageUri")
    var superStockImageUri: String? = null

    @SerializedName("SuperPlusStockImageUri")
    var superPlusStockImageUri: String? = null

    @SerializedName("AGOStockImageUri")
    var agoStockImageUri: String? = null

    @SerializedName("vPowerStockImageUri")
    var vPowerStockImageUri: String? = null

    @SerializedName("SuperStockImage")
    var superStockImageUrl: String? = null

    @SerializedName("SuperPlusStockImage")
    var superPlusStockImageUrl: String? = null

    @SerializedName("AGOStockImage")
    var agoStockImageUrl: String? = null

    @SerializedName("PowerStockImage")
    var vPowerStockImageUrl: String? = null

    /**
     * validations does not read these last-reading fields, and Super Plus has no last-reading
     * field at all.
     */
    @SerializedName("lastSuperStock")
    var lastSuperStock: String? = null

    @SerializedName("lastAgoStock")
    var lastAgoStock: String? = null

    @SerializedName("lastVpowerStock")
    var lastVpowerStock: String? = null

    /**
     * Each product gets at most two messages: one when its reading is null or empty, and then one
     * image message. For example, agoStock = "0" with no URI yields nothing, because a zero
     * reading needs no image. agoStock = "" with no URI yields both the add-stock and add-image
     * messages, since "" is not "0".
     */
    fun validations(context: Context): String {

        val sb = StringBuilder()

        if (agoStock.isNullOrEmpty()) {
            sb.append(context.getString(R.string.add_x_Stock, context.getString(R.string.ago)))
        }
        // The else-if keeps the image messages mutually exclusive. The upload message appears only
        // when a URI exists but the URL is still null.
        if (agoStockImageUri == null && agoStock != "0") {
            // A newline is added only when something precedes it, so the result never starts or
            // ends with a separator.
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.add_x_Stock_image, context.getString(R.string.ago)))
        } else if (agoStockImageUrl == null && agoStockImageUri != null) {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.upload_x_stock_image, context.getString(R.string.ago)))
        }

        if (superStock.isNullOrEmpty()) {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.add_x_Stock, context.getString(R.string._super)))
        }

        if (superStockImageUri == null && superStock != "0")  {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.add_x_Stock_image, context.getString(R.string._super)))
        } else if (superStockImageUrl == null && superStockImageUri != null) {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.upload_x_stock_image, context.getString(R.string._super)))
        }

        if (vPowerStock.isNullOrEmpty()) {
            if (sb.isNotEmpty())
                sb.append("\n")
            // The V-Power block uses add_x_stock and add_x_stock_image, which are different
            // resource identifiers from the add_x_Stock names used for the other products.
            sb.append(context.getString(R.string.add_x_stock, context.getString(R.string.vpower)))
        }

        if (vPowerStockImageUri == null && vPowerStock != "0")  {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.add_x_stock_image, context.getString(R.string.vpower)))
        } else if (vPowerStockImageUri != null && vPowerStockImageUrl == null) {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.upload_x_stock_image, context.getString(R.string.vpower)))
        }

        if (superPlusStock.isNullOrEmpty()) {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.add_x_Stock, context.getString(R.string._superPlus)))
        }
        if (superPlusStockImageUri == null && superPlusStock != "0") {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.add_x_Stock_image, context.getString(R.string._superPlus)))
        } else if (superPlusStockImageUrl == null && superPlusStockImageUri != null) {
            if (sb.isNotEmpty())
                sb.append("\n")
            sb.append(context.getString(R.string.upload_x_stock_image, context.getString(R.string._superPlus)))
        }

        // Callers can treat an empty string as "no validation errors".
        return sb.toString()

    }
}
