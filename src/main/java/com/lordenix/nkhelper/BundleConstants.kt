/*
 * String constants shared through the interface's companion object, so code that stores a value
 * and code that reads it back can use the same name for it.
 */
package com.lordenix.nkhelper

interface BundleConstants {

    companion object {

        val BUNDLE = "bundle"
        val RESOURCE_ID = "res_id"
        val TITLE = "title"
        val DATA = "data"
        val LAST_SITE_DATA = "last_data"
        val DESCRIPTION = "description"
        val REMARKS = "remarks"
        /**
         * The positive button keys use "end" text and the negative ones use "start" text, so the
         * stored key strings differ from the constant names.
         */
        val POSITIVE_BTN_TEXT = "end_btn_text"
        val NEGATIVE_BTN_TEXT = "start_btn_text"
        val POSITIVE_BTN_COLOR = "end_btn_color"
        val NEGATIVE_BTN_COLOR = "start_btn_color"
        val ALERT_BTN_TEXT = "alert_btn_text"
        val ALERT_BTN_COLOR = "alert_btn_color"

        val ID = "id"
        val PATH = "path"
        val DISTANCE = "distance"
        val ROUTE = "route"
        val IS_FILE_UPLOADED = "is_file_uploaded"
        val FILE_PATH = "file_path"
    }
}
