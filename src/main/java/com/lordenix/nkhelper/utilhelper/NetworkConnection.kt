package com.lordenix.nkhelper.utilhelper

import android.content.Context
import android.net.ConnectivityManager

object NetworkConnection {

    /**
     * True when the active network is connected; a null context or no active network gives false.
     */
    fun isConnected(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
