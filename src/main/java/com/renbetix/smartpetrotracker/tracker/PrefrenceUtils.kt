package com.renbetix.smartpetrotracker.tracker

import android.content.Context

/**
 * The tracker's own preferences file, apart from the app's: token, user id and device id. Every
 * save commits synchronously; a value never saved reads as null.
 */
object PrefrenceUtils {
    private const val PREF_FILE = "tracker_preferences"
    private const val PREF_IMEI = "imei"

    fun setTokenPreference(context: Context?, key: String, value: String) = save(context!!, key, value)

    fun setUserIDPreference(context: Context?, key: String, value: String) = save(context!!, key, value)

    fun saveImei(context: Context, id: String) = save(context, PREF_IMEI, id)

    fun getTokenPreference(context: Context, key: String) = read(context, key)

    fun getUserIDPreference(context: Context, key: String) = read(context, key)

    fun getImei(context: Context) = read(context, PREF_IMEI)

    private fun read(context: Context, key: String): String? =
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(key, null)

    private fun save(context: Context, key: String, value: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }
}
