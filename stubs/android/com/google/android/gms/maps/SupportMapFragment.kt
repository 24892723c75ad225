// Stand-in for the Maps SDK (play-services-maps needs androidx and Google's renderer, not usable here):
// a plain renderer whose view lists the map's markers and camera as text.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = TextView(inflater.context)
        map = GoogleMap(view)
        waiting.forEach { getMapAsync(it) }
        waiting.clear()
        return view
    }

    /**
     * Calls back on the main thread with the map once the fragment's view exists.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map
        if (ready == null) waiting.add(callback)
        else Handler(Looper.getMainLooper()).post { callback.onMapReady(ready) }
    }
}

/**
 * Keeps the markers and the camera it is given and shows them, one line each, in its view.
 */
class GoogleMap internal constructor(private val view: TextView) {
    val markers = ArrayList<Marker>()
    var cameraTarget: LatLng? = null
        private set
    var zoom = 0f
        private set
    var isMyLocationEnabled = false

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position!!, options.title, options.icon)
        markers.add(marker)
        show()
        return marker
    }

    fun moveCamera(update: CameraUpdate) {
        update.target?.let { cameraTarget = it }
        update.zoom?.let { zoom = it }
        show()
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    private fun show() {
        val lines = markers.map { "${it.title}: ${it.position.latitude}, ${it.position.longitude}" }
        val camera = cameraTarget?.let { "Camera: ${it.latitude}, ${it.longitude}, zoom $zoom" }
        view.text = (lines + listOfNotNull(camera)).joinToString("\n")
    }
}

class CameraUpdate internal constructor(val target: LatLng?, val zoom: Float?)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate(null, zoom)
}
