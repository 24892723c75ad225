/*
 * Static helpers for the app's screens: joining text lines, launching Google Maps directions and
 * direct phone calls through intents, comparing a store version string against 3.11, parsing HTML
 * on any API level, building Feedback lists from paired resource arrays, and restoring the
 * session. setUserSessionData copies the stored token and Gson-decoded user data into AppSession,
 * so it must run before code that reads those fields.
 */
package com.renbetix.smartpetrotracker

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import com.renbetix.smartpetrotracker.data.Feedback
import com.renbetix.smartpetrotracker.data.UserData
import com.google.gson.Gson

class Utils {
    companion object{
        /**
         * Joins with a newline only when original is non-empty, so ("", "b") gives "b" and ("a",
         * "b") gives "a\nb".
         */
        fun appendString(original: String, appendText: String): String {
            return if (original.isEmpty()) appendText else original + "\n" + appendText

        }
        fun openMapNavigation(
            context: Context,
            sLat: Double,
            sLng: Double,
            dLat: Double,
            dLng: Double
        ) {
            // Pinning the intent to the Maps package means startActivity throws if Maps is
            // missing; the catch only prints it, so the call then does nothing.
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr=$sLat,$sLng&daddr=$dLat,$dLng")
                )
                intent.setPackage("com.google.android.apps.maps")
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }

        /**
         * Same as the coordinate version, but the destination text is put into daddr unencoded.
         */
        fun openMapNavigation(context: Context, sLat: Double, sLng: Double, destination: String) {
            try {
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=$sLat,$sLng&daddr=$destination")
                    )
                intent.setPackage("com.google.android.apps.maps")
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * ACTION_CALL dials at once and needs the CALL_PHONE permission; nothing here checks it or
         * catches the SecurityException.
         */
        @SuppressLint("MissingPermission")
        fun makeCall(context: Context, phoneNo: String) {
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse("tel:" + phoneNo)
            context.startActivity(intent)
        }

        /**
         * Both versions are parsed as Doubles and true is returned only when the store value is
         * larger, so "3.12" gives true and "3.10" gives false. "3.9" also gives true, since 3.9 >
         * 3.11. A non-numeric string throws NumberFormatException.
         */
        fun isVersionOld(playStoreVersion: String): Boolean {
            var pVersion = 0.0
            var aVersion = 0.0
            var isOld = false
            if (playStoreVersion != "3.11") {
                aVersion = "3.11".toDouble()
                pVersion = playStoreVersion.toDouble()
                if (aVersion < pVersion) {
                    isOld = true
                }
            }
            return isOld
        }

        fun fromHtml(html: String): Spanned {
            val result: Spanned
            // FROM_HTML_MODE_LEGACY on API 24+ keeps the parsing the one-argument overload used
            // before it was deprecated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                result = Html.fromHtml(html)
            }
            return result
        }

        /**
         * Pairs each string with the id at the same index, so rejection_arr_ids must be at least
         * as long as rejection_arr or indexing throws. Comment and image start out null.
         */
        fun getRejectionFeedBack(context: Context): MutableList<Feedback> {
            val stringArray = context.resources.getStringArray(R.array.rejection_arr)
            val intArray = context.resources.getIntArray(R.array.rejection_arr_ids)
            var mutableList = mutableListOf<Feedback>()
            var count = 0;
            for (eachString in stringArray) {
                var feedBack = Feedback()
                feedBack.feedbackID = intArray[count]
                feedBack.comment = null
                feedBack.image = null
                feedBack.feedbackText = eachString;
                mutableList.add(feedBack)
                count++;
            }
            return mutableList;
        }

        /**
         * Same index pairing, using feedback_arr and feedback_arr_ids.
         */
        fun getFeedBackList(context:Context): MutableList<Feedback> {
            val stringArray = context.resources.getStringArray(R.array.feedback_arr)
            val intArray = context.resources.getIntArray(R.array.feedback_arr_ids)
            var mutableList = mutableListOf<Feedback>()
            var count = 0;
            for (eachString in stringArray) {
                var feedBack = Feedback()
                feedBack.feedbackID = intArray[count]
                feedBack.comment = null
                feedBack.image = null
                feedBack.feedbackText = eachString;
                mutableList.add(feedBack)
                count++;
            }
            return mutableList;
        }

        /**
         * "12" becomes "site_12".
         */
        fun getSubDirectoryName(siteNo: String): String {
            return ("site_$siteNo")
        }

        fun setUserSessionData() {
            var token = SharedPreferencesHelper.getInstance().securityHeader
            // With no stored token, AppSession is left unchanged.
            if (token != null){
                var userDataString = SharedPreferencesHelper.getInstance().userData
                val userData = Gson().fromJson(userDataString, UserData::class.java)
                AppSession.getSessionInstance().userData = userData
                AppSession.getSessionInstance().authToken = token
            }

        }

        fun getDrawable() {

        }
    }
}
