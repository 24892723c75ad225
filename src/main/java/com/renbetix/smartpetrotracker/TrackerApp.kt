package com.renbetix.smartpetrotracker

import android.app.Application

class TrackerApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appInstance = this
    }

    companion object {
        /**
         * Set when the application starts; SharedPreferencesHelper reads its preferences through it.
         */
        var appInstance: TrackerApp? = null
    }
}
