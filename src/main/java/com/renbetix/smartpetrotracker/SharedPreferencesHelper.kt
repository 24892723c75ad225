/*
 * Wraps one Android SharedPreferences file in a singleton that holds login state, user data, a
 * security header, the base URL, selfie coordinates and time, the site state and site JSON
 * strings. On first access the companion's instance getter opens the preferences from the
 * application object and creates one shared editor. Every save writes through that editor and
 * commits synchronously, so the getters, which read straight from the preferences, see the new
 * value as soon as a save returns. Site data goes under fixed keys, under keys the caller passes
 * in, or under a prefix with a site id appended.
 */
package com.renbetix.smartpetrotracker

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

import com.renbetix.smartpetrotracker.data.AddSiteData
import com.google.gson.Gson

class SharedPreferencesHelper private constructor() {

    /**
     * Reads false until a value has been written, for example by saveUserData.
     */
    var isLoggedIn: Boolean
        get() = sSharedPreferences!!.getBoolean(IS_LOGGED_IN, false)
        set(isLoggedIn) {
            editor!!.putBoolean(IS_LOGGED_IN, isLoggedIn)
            editor!!.commit()
        }

    /**
     * The getter ignores the backing field and reads the preferences each time, so this is null
     * until saveUserData has run.
     */
    var userData: String? = null
        get() = sSharedPreferences!!.getString(USER_DATA, null)

    var securityHeader: String? = null
        get() = sSharedPreferences!!.getString(SECURITY_HEADER, null)


    /**
     * Gives an empty string rather than null when no language has been stored.
     */
    var currentLanguage: String? = null
        get() = sSharedPreferences!!.getString(CURR_LANG, "")


    /**
     * Removes every key in the file, including the login flag, base URL and site data.
     */
    fun clearData() {
        editor!!.clear()
        editor!!.commit()
    }

    fun saveUserData(userData: String) {
        editor!!.putString(USER_DATA, userData)
        editor!!.commit()
        // Makes two commits, so the user data is already stored before the login flag is set to
        // true.
        isLoggedIn = true
    }


    fun saveBaseUrl(url: String) {
        editor!!.putString(KEY_BASE_URL, url)
        editor!!.commit()
    }

    fun getBaseUrl(): String {
        // The default is an empty string, so an unset URL comes back as "".
        return sSharedPreferences!!.getString(KEY_BASE_URL, "").toString()
    }

    fun saveSecurityHeader(token: String) {
        editor!!.putString(SECURITY_HEADER, token)
        editor!!.commit()
    }

    fun saveSelfieDateTime(dateTime: String) {
        editor!!.putString(SELFIE_DATETIME, dateTime)
        editor!!.commit()
    }


    fun saveSelfieLatitude(latitude: String) {
        editor!!.putString(SELFIE_LATITUDE, latitude)
        editor!!.commit()
    }

    fun saveSelfieLongitude(longitude: String) {
        editor!!.putString(SELFIE_LONGITUDE, longitude)
        editor!!.commit()
    }


    val selfieLatitude: String? get() {
        return sSharedPreferences!!.getString(SELFIE_LATITUDE, "")
    }

    val selfieLongitude: String? get() {
        return sSharedPreferences!!.getString(SELFIE_LONGITUDE, "")
    }

    val selfieDateTime: String? get() {
        return sSharedPreferences!!.getString(SELFIE_DATETIME, "")
    }


    fun setRememberMe(rememberMe: Boolean) {
        saveBoolean(REMEMBER_ME, rememberMe)

    }

    fun saveSiteState(state: Int) {
        saveInt(SITE_STATE, state)
    }

    fun getSiteState(): Int {
        // Falls back to AppConstants.SITE_STATE_CLOSED when no state has been saved.
        return sSharedPreferences!!.getInt(SITE_STATE, AppConstants.SITE_STATE_CLOSED)
    }


    fun getSiteData(): String {

        // Calling toString on a null result gives the text "null", not Kotlin null, so a missing
        // entry returns that four-letter string.
        return sSharedPreferences!!.getString(SITE_DATA, null).toString()
    }

    fun saveArray(key: String, array: List<Int>) {
        // For example, [3, 7, 12] is stored as "3,7,12".
        val string = TextUtils.join(",", array);
        saveString(key, string);
    }

    /**
     * Reverses saveArray, so "3,7,12" becomes [3, 7, 12]; a missing or empty value gives an empty
     * list.
     */
    fun getInProgressSiteIds(key: String): List<Int> {
        val stringValue = sSharedPreferences!!.getString(key, null)
        val siteIds = mutableListOf<Int>();

        if (!stringValue.isNullOrEmpty()) {
            val split = stringValue.split(",")

            for (value in split) {

                // toInt throws NumberFormatException for any piece that is not an integer.
                siteIds.add(value.toInt())
            }
        }
        return siteIds
    }


    /**
     * Save site data in shared preferences
     */
    fun saveSiteData(data: String) {

        saveString(SITE_DATA, data)
    }

    /**
     * Save last site data in shared preferences
     */
    fun saveLastSiteData(data: String) {

        saveString(LAST_SITE_DATA, data)
    }

    /**
     * Get last site data from shared preferences
     */
    fun getLastSiteData(): String {

        return sSharedPreferences!!.getString(LAST_SITE_DATA, null).toString()
    }


    /**
     * Save last site data of the given site in shared preferences
     */
    fun saveLastSiteData(siteId: String, data: String) {

        // The key is the prefix followed by the id, so siteId "42" is stored under
        // "last_site_data42" and read back by getLastSiteData(siteId).
        saveString(LAST_SITE_DATA + siteId, data)
    }

    fun saveSiteDetails(key: String, data: String) {
        saveString(key, data)
    }

    fun getSiteDetails(key: String): AddSiteData? {
        val json = sSharedPreferences!!.getString(key, null)
        // Returns null for a missing or empty value before Gson is called.
        if (json.isNullOrEmpty()) return null

        val gson = Gson()
        return gson.fromJson(json, AddSiteData::class.java)
    }

    fun getLastSiteData(siteId: String): String? {

        // Unlike the overload that takes no arguments, this returns a real null when the key is
        // absent.
        return sSharedPreferences!!.getString(LAST_SITE_DATA + siteId, null)
    }

    /**
     * Save site data in shared preferences
     */
    fun saveSiteData(siteId: String, siteData: String) {

        // The site id is used as the key as it is, with no prefix added.
        saveString(siteId, siteData)
    }


    /**
     * Get site data from shared preferences
     */
    fun getSiteData(key: String): String? {

        return sSharedPreferences!!.getString(key, null)
    }

    /**
     * Get string data from shared preferences
     */
    fun getStringData(key: String): String? {

        return sSharedPreferences!!.getString(key, null)
    }


    /**
     * Save boolean data in preferences
     */
    fun saveBoolean(key: String, value: Boolean) {
        editor!!.putBoolean(key, value)
        editor!!.commit()
    }

    /**
     * Save string data in preferences
     */
    fun saveString(key: String, value: String) {
        editor!!.putString(key, value)
        editor!!.commit()
    }

    fun saveInt(key: String, value: Int) {
        editor!!.putInt(key, value)
        editor!!.commit()
    }

    fun saveSiteList(list: String) {
        saveString(SITES_LIST, list);
    }

    val siteList: String? get() {
        return getStringData(SITES_LIST);
    }

    companion object {

        private const val PRIVATE_MODE = 0
        private var sSharedPreferences: SharedPreferences? = null
        private const val PREF_NAME = "shell_tracker_preferences"
        private const val IS_LOGGED_IN = "is_logged_in"
        private const val USER_DATA = "user_data"
        private const val KEY_BASE_URL = "base_url"
        private const val SITE_DETAIL_PREFIX = "details"

        private const val SITE_DATA = "site_data"
        private const val LAST_SITE_DATA = "last_site_data"
        private const val SITES_LIST = "site_list"

        private const val SITE_STATE = "site_state"
        private const val REMEMBER_ME = "is_remembered"

        private const val SECURITY_HEADER = "security_header"

        private const val SELFIE_LATITUDE = "selfie_latitude"
        private const val SELFIE_LONGITUDE = "selfie_longitude"
        private const val SELFIE_DATETIME = "selfie_dateTime"

        private const val CURR_LANG = "current_language"
        private var editor: SharedPreferences.Editor? = null
        private var uniqInstance: SharedPreferencesHelper? = null
        private var mContext: Context? = null

        /**
         * Synchronized stops two threads from both building an instance, and JvmName keeps the
         * Java getter name separate from getInstance below.
         */
        @get:[Synchronized JvmName("getUniqueInstance")]
        val instance: SharedPreferencesHelper
            get() {
                if (uniqInstance == null) {
                    // TrackerApp.appInstance must be set before first access, or the !! throws a
                    // NullPointerException.
                    mContext = TrackerApp.appInstance!!
                    sSharedPreferences = mContext!!.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
                    // This single editor is created once and reused by every save method.
                    editor = sSharedPreferences!!.edit()
                    uniqInstance = SharedPreferencesHelper()
                }
                return uniqInstance!!
            }

        /**
         * Returns the same singleton as the instance property.
         */
        fun getInstance() = instance
    }


}
