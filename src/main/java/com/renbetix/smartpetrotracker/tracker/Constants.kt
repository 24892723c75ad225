package com.renbetix.smartpetrotracker.tracker

/**
 * Keys of the tracker's preferences (see PrefrenceUtils).
 */
object Constants {
    const val PREF_TOKEN = "token"
    const val PREF_USERID = "user_id"
}
