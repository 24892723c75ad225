/*
 * Shows a map with a marker for each session site that has coordinates, using ic_station for
 * incomplete sites and ic_visited_station for completed ones, and centers it on the user. onCreate
 * asks the map fragment for the map asynchronously. onMapReady stores the map, adds the markers
 * and then sets mapInitialized. onLocationChanged moves the camera only after that flag is set,
 * and it stops after two moves.
 */
package com.renbetix.smartpetrotracker.views

import android.annotation.SuppressLint
import android.location.Location
import android.os.Bundle
import android.view.MenuItem

import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.views.base.LocationUpdateListenerActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class SitesMapsActivity : LocationUpdateListenerActivity(),
    OnMapReadyCallback {

    /**
     * This guards the lateinit mMap. A location update that arrives before onMapReady would
     * otherwise read it uninitialized and throw.
     */
    private var mapInitialized: Boolean = false
    /**
     * Once this is true, later location updates leave the camera where the user put it.
     */
    private var locationMoved: Boolean = false
    private lateinit var mMap: GoogleMap
    /**
     * This counts camera moves made after the map was ready; updates before that are not counted.
     */
    private var updateCount: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        // The cast throws if R.id.map is missing or is not a SupportMapFragment.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)


    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // A site that lacks either latitude or longitude gets no marker.
        AppSession.getSessionInstance().inCompleteSites.forEach {
            if (it.latitude != null && it.longitude != null) {
                val siteLatLng = LatLng(it.latitude!!, it.longitude!!)
                val options = MarkerOptions().position(siteLatLng).title(it.siteName)
                options.icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_station
                    )
                )
                mMap.addMarker(options)
            }
        }
        AppSession.getSessionInstance().completedSites.forEach {
            if (it.latitude != null && it.longitude != null) {
                val siteLatLng = LatLng(it.latitude!!, it.longitude!!)
                val options = MarkerOptions().position(siteLatLng).title(it.siteName)
                options.icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.ic_visited_station
                    )
                )
                mMap.addMarker(options)
            }
        }

        mapInitialized = true
    }


    /**
     * The lint suppression covers isMyLocationEnabled, which needs a location permission at
     * runtime.
     */
    @SuppressLint("MissingPermission")
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        if (!locationMoved && mapInitialized) {  //center the camera on the first two updates after the map is ready

            mMap.isMyLocationEnabled = true

            // cLat and cLng are read after the super call, from the base class.
            val curPos = LatLng(cLat, cLng)
            mMap.moveCamera(CameraUpdateFactory.newLatLng(curPos))
            mMap.animateCamera(CameraUpdateFactory.zoomTo(14f))
            // Trace: the first update after the map is ready moves the camera with updateCount 0
            // and leaves it at 1. The second update moves again, sets locationMoved and leaves
            // updateCount at 2. Every later update skips this block.
            if (updateCount > 0) {
                locationMoved = true
            }
            updateCount++
        }
    }


}
