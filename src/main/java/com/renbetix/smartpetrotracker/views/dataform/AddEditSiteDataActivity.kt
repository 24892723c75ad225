/*
 * Hosts ViewAddReadingDataFragment for the site currently selected in AppSession, in a view mode
 * when the intent's nested bundle has route "site_info". onCreate hands that bundle to the
 * fragment, reads the route and attaches a layout listener that tells the fragment, on every
 * layout pass, whether the soft keyboard seems open. Location updates from the base activity lead
 * to a distance comparison between the site's stored coordinates and cLat/cLng. Back navigation
 * leaves at once in view mode; otherwise it asks for confirmation, resets the selected site's
 * status and calls the fragment's closeActivity.
 */
package com.renbetix.smartpetrotracker.views.dataform

import android.graphics.Rect
import android.location.Location
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.views.base.LocationUpdateListenerActivity
import com.renbetix.smartpetrotracker.views.dialogs.SiteLocationErrorDialogFragment
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ui.AlertOptionDialog
import com.lordenix.nkhelper.utilhelper.DialogUtils

/**
 * Activity to show reading data of the selected site; read-only when opened from site info.
 *
 */
class AddEditSiteDataActivity : LocationUpdateListenerActivity(){

    private var locationErrorDialog: SiteLocationErrorDialogFragment? = null
    /**
     * Set to true only when the route equals "site_info"; onBackPressed uses it to decide whether
     * leaving needs confirmation.
     */
    private var isViewMode:Boolean = false
    private var lastRefLatitude:Double = 0.0
    private var lastRefLongitude:Double = 0.0
    /**
     * Captured from the session in onCreate; locationChangeDifference dereferences it with !!, so
     * it relies on a site being selected before launch.
     */
    private var siteData: Site? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_site_data)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        // The !! means the activity expects AppSession to already hold a selected site when it is
        // started.
        supportActionBar!!.title = AppSession.getSessionInstance().selectedSite!!.siteName

        connectionCheckEnabled = false

        val extras = intent.extras
        // The intent must carry a nested bundle under BundleConstants.BUNDLE; the same bundle goes
        // to the fragment and supplies the route.
        val bundle = extras?.getBundle(BundleConstants.BUNDLE)!!
        // Assigned before the layout listener is registered, because that listener dereferences
        // mCurrentFragment on every layout pass.
        mCurrentFragment = ViewAddReadingDataFragment.getInstance(bundle)
        val route = bundle.getString(BundleConstants.ROUTE)
        if(route == "site_info"){
            isViewMode = true
        }
        changeFragment(mCurrentFragment!!, R.id.fragmentContainer)

        siteData = AppSession.getSessionInstance().selectedSite

        val mainLayout = findViewById<LinearLayout>(R.id.rootView)

        // The listener stays registered for the activity's lifetime, so keyBoardIsOpen can be
        // called many times with the same value.
        mainLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {

                val visibleFrame = Rect()
                findViewById<LinearLayout>(R.id.rootView).getWindowVisibleDisplayFrame(visibleFrame)
                // Height hidden below the visible frame: with a 2000 px root and a visible bottom
                // of 1200, heightDiff is 800, above 300, so the keyboard counts as open; a 100 px
                // navigation bar alone stays below 300 and counts as closed.
                val heightDiff = findViewById<LinearLayout>(R.id.rootView).rootView.height - visibleFrame.bottom



                if (heightDiff > 0.15 * findViewById<LinearLayout>(R.id.rootView).rootView.height) { // if more than 15% of the screen, its probably a keyboard...
                    mCurrentFragment!!.keyBoardIsOpen(true)
                } else {
                    mCurrentFragment!!.keyBoardIsOpen(false)
                }
            }
        })

    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem?): Boolean {
        val id = menuItem!!.itemId
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        locationChangeDifference()
    }
    /**
     * Measures the straight-line distance in meters from the site's coordinates to the current
     * cLat/cLng; nothing is measured when either site coordinate is null.
     */
    private fun locationChangeDifference() {
        siteData!!.latitude?.let { lat ->

            siteData!!.longitude?.let { lng ->
                val startPoint = Location("")
                startPoint?.latitude = lat
                startPoint?.longitude = lng

                val endPoint = Location("")
                endPoint?.latitude = cLat
                endPoint?.longitude = cLng

                // Location.distanceTo returns meters, so SITE_GEO_RADIUS is compared in meters.
                val distance = startPoint?.distanceTo(endPoint)

                // The distance to the site is compared but not acted upon.
                when {
                    distance!! > AppConstants.SITE_GEO_RADIUS -> {
                    }
                    else -> {
                    }
                }
            }

        }
    }

    override fun onBackPressed() {
        if(isViewMode){
            super.onBackPressed()
        } else {
            // In edit mode the user must confirm before leaving.
            DialogUtils.showChoiceDialog(this, 10,
                getString(R.string.are_you_sure),
                getString(R.string.are_you_sure_to_leave_screen),
                getString(R.string.yes),
                getString(R.string.no), object : AlertOptionDialog.DialogActionSelectedListener {
                    override fun onSelectedPositive() {
                        // Accepting resets the selected site's status with -1 and empty strings
                        // before the fragment's closeActivity is called.
                        AppSession.getSessionInstance().updateSelectedSiteStatus(-1,"","")
                        mCurrentFragment!!.closeActivity()
                    }

                    // Declining leaves the activity open and the site status unchanged.
                    override fun onSelectedNegative() {

                    }
                })
        }
    }
}
