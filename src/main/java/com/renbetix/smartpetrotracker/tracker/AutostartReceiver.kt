package com.renbetix.smartpetrotracker.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat

/**
 * Target of HomeActivity's repeating alarm and of BOOT_COMPLETED: starts TrackingService the way
 * HomeActivity does.
 */
class AutostartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
    }
}
