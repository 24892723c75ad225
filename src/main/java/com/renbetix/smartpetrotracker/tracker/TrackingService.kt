/*
 * Runs as a started, unbound foreground service. On each start command it makes sure a
 * low-importance notification channel exists on Android O and later, promotes itself with an
 * ongoing notification, then sends one position report. The report combines the GPS provider's
 * last known fix with the user id, device id and token read from preferences. It goes out through
 * an asynchronous Retrofit call whose outcome is only logged. Nothing here calls stopSelf, and
 * START_STICKY asks the system to recreate the service after it is killed, which posts again.
 */
package com.renbetix.smartpetrotracker.tracker

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.BaseSingleObjectResp
import com.renbetix.smartpetrotracker.network.AppApiService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Started with ContextCompat.startForegroundService, so every start puts it in the foreground with
 * its notification (on O and later in its own channel), then posts the device's position once.
 */
class TrackingService : Service() {
    /**
     * Must match the id given to the builder below, because on O and later a notification is tied
     * to its channel by this id.
     */
    private val CHANNEL_ID = "tracking"
    /**
     * startForeground rejects 0 as a notification id, so this must stay nonzero.
     */
    private val NOTIFICATION_ID = 1

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channels only exist from API 26. Creating one again with the same id on every start
        // leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        // Called before postPosition, so the early return there when no fix exists still leaves
        // the service in the foreground.
        startForeground(NOTIFICATION_ID, notification)
        postPosition()
        return START_STICKY
    }

    /**
     * Sends the GPS provider's last known fix to site/SaveTracking with the token, user id and device
     * id stored at login and on Home. Without a fix nothing is sent; the answer is only logged.
     */
    @SuppressLint("MissingPermission")
    private fun postPosition() {
        // The MissingPermission check is suppressed, so the location permission has to be granted
        // already. A null fix, when none is cached yet, ends the method with nothing sent.
        val location = (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: return
        val position = PositionModel()
        // A missing user id preference is sent as 0.
        position.userId = PrefrenceUtils.getUserIDPreference(this, Constants.PREF_USERID)?.toInt() ?: 0
        position.deviceId = PrefrenceUtils.getImei(this)
        position.latitude = location.latitude
        position.longitude = location.longitude
        // Locale.US keeps the digits ASCII whatever the device locale. With UTC, a phone at UTC+5
        // showing 17:00 stamps the hour as 12.
        val format = SimpleDateFormat(AppConstants.SERVER_DATE_FORMAT, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        position.createdDate = format.format(Date())
        // A missing token is sent as an empty string.
        val token = PrefrenceUtils.getTokenPreference(this, Constants.PREF_TOKEN) ?: ""
        AppApiService.getInstance().saveTracking(token, position).enqueue(object : Callback<BaseSingleObjectResp<PositionModel>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<PositionModel>>, t: Throwable) {
                Log.d("TrackingService", "SaveTracking failed: " + t.message)
            }

            // Also runs for HTTP error codes. body() is then null, so the log prints null for the
            // message and both coordinates.
            override fun onResponse(call: Call<BaseSingleObjectResp<PositionModel>>, response: Response<BaseSingleObjectResp<PositionModel>>) {
                val saved = response.body()?.data
                Log.d("TrackingService", "SaveTracking " + response.code() + ": " + response.body()?.message
                        + " " + saved?.latitude + "," + saved?.longitude)
            }
        })
    }
}
