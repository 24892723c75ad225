/*
 * Keeps cLat and cLng set to the device position from the fused location provider while the screen
 * is resumed. onCreate builds the client, the callback and the request. onResume fetches the last
 * known location and starts periodic updates, or asks for fine-location permission once if it is
 * missing. onPause removes the updates. The last-location result and every periodic result both go
 * through onLocationChanged, which subclasses can override to react to a new position.
 */
package com.renbetix.smartpetrotracker.views.base

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper

import com.lordenix.nkhelper.PermissionUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

open class LocationUpdateListenerActivity : AppBaseActivity(){
    /**
     * onRequestPermissionsResult matches this code to restart location updates after the
     * permission dialog.
     */
    protected val LOCATION_REQUEST_CODE = 201
    private var mLocationRequest: LocationRequest? = null

    /**
     * Both lateinit fields are set by setUpLocationUpdateListener from onCreate, which runs before
     * onResume and onPause use them.
     */
    protected lateinit var fusedLocationClient: FusedLocationProviderClient
    protected lateinit var listener: LocationUpdateListener
    /**
     * Latest latitude and longitude; both stay 0.0 until a first location arrives.
     */
    var cLat: Double = 0.0
    var cLng: Double = 0.0
    private var isLocationPermissionAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setUpLocationUpdateListener()
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()

        startLocationListener()
    }

    override fun onPause() {
        super.onPause()

        stopLocationListener()
    }

    protected fun setUpLocationUpdateListener() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        listener = LocationUpdateListener()

        // Updates are requested every 10000 ms and accepted as often as every 2000 ms, at high
        // accuracy.
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = 10000
        mLocationRequest!!.fastestInterval = 2000
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest!!)
        LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
    }

    @SuppressLint("MissingPermission")
    protected fun getLastLocation() {
        fusedLocationClient.lastLocation
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful && task.result != null) {
                        onLocationChanged(task.result!!)
                    }
                }
    }

    @SuppressLint("MissingPermission")
    protected fun startLocationListener() {
        if (PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            getLastLocation()
            // Updates are delivered on the looper of the calling thread. This method is called
            // from onResume and from onRequestPermissionsResult.
            fusedLocationClient.requestLocationUpdates(mLocationRequest, listener, Looper.myLooper())
        } else if (!isLocationPermissionAsked) {
            // Asked once per screen, so a denial is not asked again on every resume. When the
            // permission is granted, onRequestPermissionsResult calls this method again to start
            // the updates.
            isLocationPermissionAsked = true
            PermissionUtils.askPermission(this, LOCATION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    protected fun stopLocationListener() {
        // Pairs with the start in onResume, so updates stop whenever the screen leaves the
        // foreground.
        fusedLocationClient.removeLocationUpdates(listener)
    }

    /**
     * Overrides should call super so that cLat and cLng stay current.
     */
    open fun onLocationChanged(location: Location) {
        cLat = location.latitude
        cLng = location.longitude
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            LOCATION_REQUEST_CODE -> // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationListener()
                }
        }
    }

    /**
     * Forwards the most recent location of each periodic result to onLocationChanged.
     */
    inner class LocationUpdateListener : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            onLocationChanged(locationResult!!.lastLocation)
        }
    }

}
