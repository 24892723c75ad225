/*
 * Shows one site passed in through the intent extras and decides whether the user may check in
 * there. onCreate reads the Site into siteItem, which every later method uses, then fills the text
 * views, feedback and rejection remarks, and a map marker. The check-in rule combines the distance
 * to the site with whether the site was already visited this month. Distance starts from the
 * Site's stored value and is refreshed by distance-matrix requests fired from location updates;
 * replies arrive as SingleDataEvent on the event bus handler, which updates siteItem.distance and
 * reruns calculateDistanceToStation. When a last visit exists, that visit's data is also fetched
 * and kept for the check-in, details and feedback screens.
 */
package com.renbetix.smartpetrotracker.views

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.Utils as AppUtils
import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.Feedback
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.data.gmservices.DistanceMatrixResp
import com.renbetix.smartpetrotracker.network.NetworkController
import com.renbetix.smartpetrotracker.views.base.LocationUpdateListenerActivity
import com.renbetix.smartpetrotracker.views.dataform.AddEditSiteDataActivity
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.PermissionUtils
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.lordenix.nkhelper.utilhelper.Utils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_site_info.*
import org.greenrobot.eventbus.Subscribe

class SiteInfoActivity : LocationUpdateListenerActivity(), OnMapReadyCallback {
    private val TAG = "SiteInfo"
    private lateinit var siteItem: Site
    /**
     * Overwritten from siteItem.distance each time calculateDistanceToStation runs, and the
     * check-in click tests it again, so the starting value is replaced before any check.
     */
    private var distanceInMeters = 520
    /**
     * Set to false when the site was already visited this month, which blocks check-in whatever
     * the distance.
     */
    private var isSiteEnabledForThisMonth = true
    /**
     * Prefix put before each line of the feedback text in loadFeedbackText.
     */
    private val bullet = "\u25CF"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_info)
        setSupportActionBar(toolbar)
        connectionCheckEnabled = false
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        registerOnClickListeners()

        // Starts with the disabled look until calculateDistanceToStation applies the real rule.
        btnCheckIn.setBackgroundResource(R.drawable.btn_bg_disabled)

        if (intent.extras != null) {
            val bundle = intent.extras!!.getBundle(BundleConstants.BUNDLE)!!
            // Extras must hold a Bundle under BUNDLE with a Site under DATA. The `!!`s throw
            // otherwise.
            siteItem = bundle.getParcelable<Site>(BundleConstants.DATA)!!
            // A visit already recorded this month disables check-in for the rest of the month.
            if (siteItem.isCurrentMonthVisited)
                isSiteEnabledForThisMonth = false
        }
        // With this flag set, the first location fix asks for a fresh distance at once instead of
        // waiting for the user to move.
        firstDistanceMatrixCall = true
        loadSiteData()
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)


    }

    override fun onResume() {
        super.onResume()
        isActivityFocused = true
    }

    override fun onPause() {
        super.onPause()
        // Clears the in-flight flag so requestDistanceMatrix is not skipped after resume because
        // of a request sent before the pause.
        distanceMatrixInProgress = false
        isActivityFocused = false
    }


    /**
     * Fills the views from siteItem. The remarks card, the feedback card and the last-visit
     * request apply only when a last visit date exists. The method ends by computing the distance
     * text and the check-in state.
     */
    private fun loadSiteData() {
        tvAddress.text = siteItem.siteAddress.toString()
        tvSiteName.text = siteItem.siteName.toString()
        tvSiteID.text = "Site ID : " + siteItem.siteNo.toString()
        if (siteItem.lastVisitedDate != null) {
            tvSiteLastVisitDate.text = Utils.convertUtcToLocal(siteItem.lastVisitedDate!!, AppConstants.SERVER_DATE_FORMAT, AppConstants.APP_DATE_FORMAT)
        }
        tvState.text = siteItem.provinceName.toString()
        tvCity.text = siteItem.cityName.toString()
        if (siteItem.lastVisitedDate != null) {
            iBtnShowDetails.visibility = View.VISIBLE
            // Both dates are reduced to year-month strings, so rejection remarks show only when
            // the last visit falls in the current calendar month.
            val visitedDate = Utils.convertUtcToLocal(siteItem.lastVisitedDate!!, AppConstants.SERVER_DATE_FORMAT, "yyyy-MM")
            if (visitedDate == Utils.getDateToday("yyyy-MM")) {
                if (siteItem.statusID == AppConstants.REJECTED) {
                    cardViewRejectionRemarks.visibility = View.VISIBLE
                    tvRejectionRemarks.text = siteItem.statusRemarks
                } else if (siteItem.statusID == AppConstants.REJECTED_BY_AGENT) {

                    cardViewRejectionRemarks.visibility = View.VISIBLE
                    tvRejectionRemarks.text = siteItem.agentRemarks
                    // Agent-rejected visits hide the details button; launchDetails also refuses
                    // this status.
                    iBtnShowDetails.visibility = View.GONE
                } else {
                    cardViewRejectionRemarks.visibility = View.GONE
                }
            }

            if (siteItem.feedback != null && siteItem.feedback!!.length > 0) {
                cardViewFeedback.visibility = View.VISIBLE
                loadFeedbackText(siteItem.feedback!!)
            }
            // Last-visit data is fetched only for sites that have a last visit date; the reply is
            // handled in onEvent.
            requestVisitData()

        } else {
            iBtnShowDetails.visibility = View.GONE
        }
        if (siteItem.territoryManager != null) {
            tvTerritoryManager.text = siteItem.territoryManager.toString()
            tvTerritoryManagerPhone.text = siteItem.territoryManagerCellNo.toString()
            // Hiding the row when there is no number leaves no way to reach initiateCall from this
            // screen.
            if (siteItem.territoryManagerCellNo == null) {
                viewPhoneNo.visibility = View.GONE
            } else {
                viewPhoneNo.visibility = View.VISIBLE
            }
        }
        calculateDistanceToStation()
    }

    /**
     * Example: distance 1530 shows "1.5 km Away", and a negative value shows "Finding distance".
     * The button gets the enabled background only when the distance is within 0..SITE_GEO_RADIUS
     * (inclusive) and the site is not yet visited this month.
     */
    private fun calculateDistanceToStation() {
        distanceInMeters = siteItem.distance
        val distanceInKm = distanceInMeters.toFloat() / 1000
        if (distanceInMeters < 0) {
            tvSiteDistance.text = "Finding distance"
        } else {
            tvSiteDistance.text = String.format("%.1f", distanceInKm) + " km Away"
        }

        if (distanceInMeters in 0..AppConstants.SITE_GEO_RADIUS && isSiteEnabledForThisMonth) {
            btnCheckIn.setBackgroundResource(R.drawable.bg_btn)
        } else {
            btnCheckIn.setBackgroundResource(R.drawable.btn_bg_disabled)
        }
    }

    private fun loadFeedbackText(feedback: String) {
        // Each line becomes its own bulleted line; for example "a\nb" becomes "● a" and "● b" on
        // two lines. A trailing newline yields a bullet with no text.
        val feedbacks: List<String> = feedback.split("\n")
        val feedbackStringBuilder = StringBuilder()
        for (i in feedbacks.indices) {
            if (i > 0) {
                feedbackStringBuilder.append("\n")
            }
            feedbackStringBuilder.append("$bullet ${feedbacks[i]}")
        }
        tvFeedback.text = feedbackStringBuilder.toString()
    }

    private var firstDistanceMatrixCall: Boolean = false
    /**
     * Measures how far the current fix (cLat/cLng) is from the stored reference point. A new
     * distance is requested only after a move of more than RE_REQUEST_MIN_DISTANCE while the
     * device is online.
     */
    private fun locationChangeDifference() {
        val previousLocation = Location("")
        previousLocation.latitude = lastRefLatitude
        previousLocation.longitude = lastRefLongitude
        val currentLocation = Location("")
        currentLocation.latitude = cLat
        currentLocation.longitude = cLng
        val diffDistanceInMeters = previousLocation.distanceTo(currentLocation)
        if (diffDistanceInMeters > AppConstants.RE_REQUEST_MIN_DISTANCE && NetworkConnection.isConnected(this)) {
            // Refresh the distance and make the current location the new reference point
            requestDistanceMatrix()
            // The reference moves even when requestDistanceMatrix returns early because a request
            // is already in flight.
            lastRefLatitude = cLat
            lastRefLongitude = cLng
        }
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // When no reference has been seeded yet, or while firstDistanceMatrixCall is set, the
        // reference is reset to the current fix. With the flag set, a request is sent directly;
        // otherwise the distance check that follows compares the fix with itself and sends
        // nothing.
        if (lastRefLatitude.toInt() == 0 && lastRefLatitude.toInt() == 0 || firstDistanceMatrixCall) {
            lastRefLatitude = cLat
            lastRefLongitude = cLng
            if (!firstDistanceMatrixCall) locationChangeDifference() else requestDistanceMatrix()
        } else {
            locationChangeDifference()
        }
    }


    override fun registerOnClickListeners() {
        super.registerOnClickListeners()
        btnCheckIn.setOnClickListener {
            // The rule is repeated here because the button's disabled background does not stop
            // clicks.
            if (distanceInMeters in 0..AppConstants.SITE_GEO_RADIUS && isSiteEnabledForThisMonth) {
                // CheckInActivity receives the site and the last visit data through the shared
                // session rather than the bundle, and this screen closes behind it.
                AppSession.getSessionInstance().selectedSite = siteItem
                AppSession.getSessionInstance().selectedSiteLastData = lastVisitData
                launchActivity(CheckInActivity::class.java, null)
                finish()
            } else {
                if (!isSiteEnabledForThisMonth) {
                    showToast(R.string.already_added_data_for_this_month)
                } else {
                    showToast(R.string.reach_site_to_checkin)
                }
            }
        }

        btnDirections.setOnClickListener {
            // Falls back to address-based navigation when the site has no coordinates.
            if (siteItem.latitude != null && siteItem.longitude != null)
                AppUtils.openMapNavigation(this@SiteInfoActivity, cLat, cLng, siteItem.latitude!!, siteItem.longitude!!)
            else AppUtils.openMapNavigation(this@SiteInfoActivity, cLat, cLng, siteItem.siteAddress!!)

        }
        viewPhoneNo.setOnClickListener {
            initiateCall()
        }
        iBtnShowDetails.setOnClickListener { launchDetails() }
        viewLastVisitDate.setOnClickListener { launchDetails() }


    }

    /**
     * Opens the data form only for sites with a last visit that was not rejected by an agent. The
     * form receives lastVisitData only if the LAST_VISIT_SITE_DETAIL reply has already arrived.
     */
    fun launchDetails() {
        if (siteItem.lastVisitedDate != null) {
            if (siteItem.statusID != AppConstants.REJECTED_BY_AGENT) {
                val bundle = Bundle()
                bundle.putString(BundleConstants.ROUTE, "site_info")
                if (lastVisitData != null) {
                    bundle.putParcelable(BundleConstants.DATA, lastVisitData)
                }
                AppSession.getSessionInstance().selectedSite = siteItem
                launchActivity(AddEditSiteDataActivity::class.java, bundle)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home button closes the screen, and the call still goes on to the base
        // implementation.
        if (item!!.itemId == android.R.id.home)
            finish()
        return super.onOptionsItemSelected(item)
    }

    private var lastRefLatitude = 0.0
    private var lastRefLongitude = 0.0
    private var distanceMatrixInProgress: Boolean = false
    private var isActivityFocused = true
    /**
     * Keeps at most one distance request in flight and does nothing when the site lacks
     * coordinates. Origin and destination are sent as "lat,lng" strings, and the reply comes back
     * in onEvent tagged DISTANCE_MATRIX_SINGLE.
     */
    private fun requestDistanceMatrix() {
        if (distanceMatrixInProgress) return
        if (siteItem.latitude != null && siteItem.longitude != null) {

            val origin = "$cLat,$cLng"
            val destination = "${siteItem.latitude},${siteItem.longitude}"
            distanceMatrixInProgress = true
            NetworkController.getControllerInstance().getDistanceMatrix(origin, destination, ApiCode.DISTANCE_MATRIX_SINGLE)
        }
    }

    /**
     * Stays null until the LAST_VISIT_SITE_DETAIL reply succeeds.
     */
    private var lastVisitData: AddSiteData? = null


    private fun initiateCall() {
        if (!PermissionUtils.isPermissionGranted((this), android.Manifest.permission.CALL_PHONE)) {
            // Request code 103 matches onRequestPermissionsResult, which places the call once the
            // permission is granted.
            PermissionUtils.askPermission(this, 103, android.Manifest.permission.CALL_PHONE)
        } else
            if (siteItem.territoryManagerCellNo != null)
                AppUtils.makeCall((this), siteItem.territoryManagerCellNo!!)
    }

    private fun requestVisitData() {
        if (NetworkConnection.isConnected(this)) {
            showProgressDialog(R.string.please_wait)
            // Needs a logged-in user because of the `!!`; the progress dialog shown above is
            // dismissed in onEvent when the reply arrives.
            NetworkController.getControllerInstance().getLastVisitSiteData(AppSession.getSessionInstance().getUserData()!!.userID, siteItem.siteID)
        } else {
            showAlertDialog(-1, getString(R.string.no_internet), getString(R.string.ok))
        }
    }

    @Subscribe
    fun onEvent(event: SingleDataEvent<Any>) {
        if (event.responseCode == ApiCode.DISTANCE_MATRIX_SINGLE) {
            distanceMatrixInProgress = false
            if (event.status) {
                // Setting this flag makes the next location update request again directly; the
                // in-progress flag is what prevents overlapping requests.
                firstDistanceMatrixCall = true
                val matrixResp = event.data as DistanceMatrixResp
                matrixResp.rows?.let {
                    // Uses the first element of the first row, the only origin-destination pair
                    // sent; the Distance Matrix distance value is in meters.
                    if (it.size > 0 && it[0].elements!!.isNotEmpty()) {
                        val element = it[0].elements!![0]
                        siteItem.distance = element.distance!!.value
                        calculateDistanceToStation()
                    }

                }
            }
        } else if (event.responseCode == ApiCode.SITE_DETAILS) {
            // For SITE_DETAILS replies, only the progress dialog is dismissed.
            dismissProgress()
            if (event.status) {
            } else {
            }
        } else if (event.responseCode == ApiCode.LAST_VISIT_SITE_DETAIL) {
            dismissProgress()
            if (event.status) {
                lastVisitData = event.data as AddSiteData
                AppSession.getSessionInstance().selectedSiteLastData = lastVisitData
                // The feedback card becomes clickable only once the visit data holding the
                // feedback list has arrived.
                enableFeedback()
            } else {
                // On failure, the alert is shown with id 101.
                showAlertDialog(101, event.errorMessage, getString(R.string.ok))
            }
        }
    }

    /**
     * Shows the feedback card and button and wires both to open the list, only when the last visit
     * has at least one feedback entry.
     */
    private fun enableFeedback() {
        if (lastVisitData != null && lastVisitData!!.feedbackList != null && lastVisitData!!.feedbackList!!.isNotEmpty()) {
            cardViewFeedback.visibility = View.VISIBLE
            iBtnFeedback.visibility = View.VISIBLE
            cardViewFeedback.setOnClickListener { showFeedback(lastVisitData!!.feedbackList!!) }
            iBtnFeedback.setOnClickListener { showFeedback(lastVisitData!!.feedbackList!!) }
        }

    }

    private fun showFeedback(selectedFeedback: List<Feedback>) {
        val intent = Intent(this, FeedbackActivity::class.java)
        val bundle = Bundle()
        bundle.putString(BundleConstants.ROUTE, "site_info")
        // View mode, so FeedbackActivity displays the entries and does not edit them.
        bundle.putBoolean("IS_VIEW_MODE", true)
        // Copied into an ArrayList because putParcelableArrayList requires that type.
        bundle.putParcelableArrayList(BundleConstants.DATA, ArrayList(selectedFeedback))
        intent.putExtra(BundleConstants.BUNDLE, bundle)
        startActivityForResult(intent, AppConstants.FEEDBACK_ACTIVITY_CODE)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 103
                && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (siteItem.territoryManagerCellNo != null)
                AppUtils.makeCall(this@SiteInfoActivity, siteItem.territoryManagerCellNo!!)
        }
    }

    override fun onMapReady(map: GoogleMap) {
        // Requires the site to have coordinates (`!!`); places a marker titled with the site name
        // and centers the camera on it.
        val siteLatLng = LatLng(siteItem.latitude!!, siteItem.longitude!!)
        map!!.addMarker(MarkerOptions().position(siteLatLng).title(siteItem.siteName!!))
        map.moveCamera(CameraUpdateFactory.newLatLng(siteLatLng))
    }

    private fun getKeyForDetails(): String {
        val keyBuilder = StringBuilder()
        // The key is the last visit date formatted as MM_dd_yyyy, followed directly by siteID with
        // no separator. It requires lastVisitedDate to be non-null.
        keyBuilder.append(Utils.convertDateFormat(siteItem.lastVisitedDate!!, AppConstants.SERVER_DATE_FORMAT, "MM_dd_yyyy"))
        keyBuilder.append(siteItem.siteID)
        return keyBuilder.toString()
    }

}
