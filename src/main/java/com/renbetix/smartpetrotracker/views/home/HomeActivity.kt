/*
 * Runs the signed-in home screen: a drawer, two tabs of sites (pending and completed this month)
 * and the start of background tracking. On create it checks the app version with the server. Only
 * if no update is needed, or the check fails, it loads the user's sites. Responses arrive as
 * EventBus events: the site list is split into the session's incomplete and completed lists, then
 * each site's distance from the current fix is set and each list is sorted by it. Later location
 * updates redo the distances only after the user moves far enough, and the visible fragment is
 * refreshed after each change.
 */
package com.renbetix.smartpetrotracker.views.home

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.ListDataEvent
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.SharedPreferencesHelper
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.Utils
import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.AppVersion
import com.renbetix.smartpetrotracker.data.GetUserSites
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.data.gmservices.DistanceMatrixResp
import com.renbetix.smartpetrotracker.network.NetworkController
import com.renbetix.smartpetrotracker.tracker.AutostartReceiver
import com.renbetix.smartpetrotracker.tracker.PrefrenceUtils
import com.renbetix.smartpetrotracker.tracker.TrackingService
import com.renbetix.smartpetrotracker.views.SettingsActivity
import com.renbetix.smartpetrotracker.views.SitesMapsActivity
import com.renbetix.smartpetrotracker.views.adapters.SitesAdapter
import com.renbetix.smartpetrotracker.views.base.LocationUpdateListenerActivity
import com.renbetix.smartpetrotracker.views.login.LoginActivity
import com.renbetix.smartpetrotracker.views.profile.UserProfileFragment
import com.lordenix.nkhelper.ui.AlertOptionDialog
import com.lordenix.nkhelper.utilhelper.DialogUtils
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_home.*

import org.greenrobot.eventbus.Subscribe

/*
There are only two tab in this activity which are

1. Pending/Incomplete 2. Completed
 */

class HomeActivity : LocationUpdateListenerActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val MY_PERMISSIONS_REQUEST_CODE: Int = 123
    private var tvUserName: TextView? = null
    private val PERMISSION_REQUEST_CODE = 1 // can be any value
    private val READ_PHONE_STATE_REQUEST_CODE = 101
    /**
     * Flat copy of the user's sites. After separateVisitedSites it holds all incomplete sites
     * first and then all completed ones, which is the order the DISTANCE_MATRIX handler uses to
     * map its elements.
     */
    var sitesList: MutableList<Site> = ArrayList()
    var adapter: SitesAdapter? = null
    private var alarmIntent: PendingIntent? = null
    private lateinit var pendingSitesFragment: SiteListFragment
    private lateinit var completedSitesFragment: SiteListFragment
    /**
     * Position at which distances were last computed; calculateDiffInMeters measures new fixes
     * from here.
     */
    private var lastCurrentLat = 0.0
    private var lastCurrentLng = 0.0
    /**
     * Becomes true only once distances have been computed, so until then every location update
     * resets the baseline and tries again.
     */
    private var locationRequested = false
    /**
     * Stops a second distance calculation from starting while one is running; it is set in
     * requestDistanceMatrix and cleared when the calculation or the DISTANCE_MATRIX response
     * finishes.
     */
    private var distanceRequestInProgress = false
    private var telephonyManager: TelephonyManager? = null
    private var androidId: String=""
    private var alarmManager: AlarmManager? = null
    /**
     * Alarm period in milliseconds (15 seconds), used both as the first trigger time and as the
     * repeat interval.
     */
    private val ALARM_MANAGER_INTERVAL = 15000
    private val PERMISSIONS_REQUEST_LOCATION = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar)
        // Runs before loadUserData, which reads the session's userData with !!, so the session
        // must hold a user by then.
        Utils.setUserSessionData()

        //Disabling offline check in this activity
        connectionCheckEnabled = false

        // The toggle ties the toolbar's home button to the drawer, and syncState shows the icon
        // that matches the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        //One fragment instance per tab: pending and completed sites
        pendingSitesFragment = SiteListFragment.getInstance(false)
        // The flag passed to getInstance is false for the pending tab and true for the completed
        // tab.
        completedSitesFragment = SiteListFragment.getInstance(true)

        // Set before anything else can call notifySitesData: onResume and the distance code cast
        // this field to SiteListFragment.
        mCurrentFragment = pendingSitesFragment

        // Header view 0 is the drawer header, which holds the user name and the profile image.
        tvUserName = nav_view.getHeaderView(0).findViewById(R.id.tvUserName)

        // Both services are fetched here, before startTrackingService, which uses alarmManager
        // with !!.
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        alarmIntent = PendingIntent.getBroadcast(this, 0, Intent(this, AutostartReceiver::class.java), 0)
        // Order matters: the listeners and tabs must exist before requestApplicationVersion starts
        // the version, site list and distance chain whose results update the tabs.
        setupPermissions()
        registerEvents()

        initTabLayout()
        loadUserData()
        requestApplicationVersion()
        startTrackingService(true, false)
    }

    /*
    This function is called in order to check the permissionNeeded for the reading
    phone status , which is needed in order to get the unique id of the device
     */
    private fun setupPermissions() {
        // The device id is read only when READ_PHONE_STATE is already granted. Otherwise a request
        // is made, and onRequestPermissionsResult does the same read once the user grants it.
        val permission = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.READ_PHONE_STATE
        )
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.d("Response", "Permission to record denied")
            makeRequest()
        }
        else
        {
            // The id is stored through PrefrenceUtils.saveImei and also kept in androidId.
            androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            PrefrenceUtils.saveImei(this, androidId)

            Log.d("Response", androidId)
        }
    }


    /*
    This function makes a request if the get permission was not already granted on the application
     */
    private fun makeRequest() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.READ_PHONE_STATE),
            READ_PHONE_STATE_REQUEST_CODE)
    }

    /*
    Starts the tracking service and the repeating alarm, requesting the location permissions first when needed
     */
    private fun startTrackingService(checkPermission: Boolean, permission: Boolean) {
        // With checkPermission false, the caller's permission flag decides alone; onCreate always
        // passes true, so the check below runs.
        var hasPermission = permission
        if (checkPermission) {
            val missingPermissions = HashSet<String>()
            // Fine location is always checked, and background location only on Android 10 and
            // later. For example, on Android 10 with fine granted and background denied, only
            // background is requested and the service is not started.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissions.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            hasPermission = missingPermissions.isEmpty()
            if (!hasPermission) {
                // Runtime requests exist only on Android 6 and later. Below that the method still
                // returns here, so nothing is started while a permission is reported missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(missingPermissions.toTypedArray(), PERMISSIONS_REQUEST_LOCATION)
                }
                return
            }
        }
        if (hasPermission) {
            // The service is started as a foreground service, and an inexact repeating alarm is
            // set with the wakeup elapsed-time clock. The system may shift or batch the alarm's
            // fire times.
            ContextCompat.startForegroundService(this, Intent(this, TrackingService::class.java))
            alarmManager!!.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                ALARM_MANAGER_INTERVAL.toLong(),
                ALARM_MANAGER_INTERVAL.toLong(),
                alarmIntent
            )
        }
    }

    override fun onResume() {
        super.onResume()
        (mCurrentFragment as SiteListFragment).notifySitesData()
        setTabsText()
    }

    private fun initTabLayout() {
        mCurrentFragment = pendingSitesFragment
        // Shows the pending list first so the screen opens on tab 0.
        changeFragment(mCurrentFragment!!, R.id.fragmentContainer)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 maps to the pending list and any other position to the completed
                // list, so the layout is expected to have exactly these two tabs.
                when (tab!!.position) {
                    0 -> {
                        mCurrentFragment = pendingSitesFragment
                    }
                    else -> {
                        mCurrentFragment = completedSitesFragment

                    }
                }
                changeFragment(mCurrentFragment!!, R.id.fragmentContainer)
            }
        })
    }

    private fun registerEvents() {
        btnLogout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Logs out only when the user chooses yes; choosing no just closes the dialog.
                DialogUtils.showChoiceDialog(
                    this@HomeActivity,
                    alertId = 1,
                    title = getString(R.string.logout),
                    description = getString(R.string.do_you_really_want_to_logout),
                    positiveBtnText = getString(R.string.yes),
                    negativeBtnText = getString(R.string.no),
                    listener = object :
                        AlertOptionDialog.DialogActionSelectedListener {
                        override fun onSelectedPositive() {
                            logout()
                        }

                        override fun onSelectedNegative() {

                        }
                    })
            }
        })


        // The profile goes over the list with a back stack entry. The list keeps its view, and
        // mCurrentFragment stays the list, which onResume casts to SiteListFragment.
        nav_view.getHeaderView(0).findViewById<ImageView>(R.id.imvUserProfile).setOnClickListener {
            // The profile is added on top of the list with a back stack entry, so Back removes it
            // and shows the list again.
            supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, UserProfileFragment()).addToBackStack(null).commit()
            drawer_layout.closeDrawer(GravityCompat.START)
        }
    }

    private fun loadUserData() {
        // Reads the name from the session that Utils.setUserSessionData filled in onCreate.
        tvUserName!!.text = AppSession.getSessionInstance().userData!!.fullName
    }


    override fun onBackPressed() {
        // While the drawer is open, Back only closes it; otherwise it leaves the screen normally.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home, menu)
        return true
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Only the map and settings entries open a screen. Any other item just closes the drawer
        // and still counts as handled.
        when (item.itemId) {

            R.id.nav_map -> {
                launchActivity(SitesMapsActivity::class.java)
            }
            R.id.nav_manage -> {
                launchActivity(SettingsActivity::class.java)
            }
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }


    internal fun logout() {
        // Both the saved preferences and the in-memory session are cleared before the login screen
        // opens. finish then takes this screen off the stack, so Back cannot return to it.
        SharedPreferencesHelper.getInstance().clearData()
        AppSession.getSessionInstance().clearData()
        launchActivity(LoginActivity::class.java)
        finish()
    }

    override fun onLocationChanged(location: Location) {
        // The base class updates cLat and cLng first, and the distance check below reads them.
        super.onLocationChanged(location)
        calculateDiffInMeters()
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            READ_PHONE_STATE_REQUEST_CODE -> {

                // An empty result array means the request was cancelled, and it is handled like a
                // denial. The device id is then never read.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("Response", "Permission has been denied by user")
                } else {
                    Log.d("Response", "Permission has been granted by user")
                    try {
                        androidId = Settings.Secure.getString(
                            contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                        PrefrenceUtils.saveImei(this, androidId)

                        Log.d("Response", androidId)
                    } catch (ex: Exception) {
                        Log.d("Response", ex.localizedMessage)

                    }

                }
            }
        }
    }

    private fun calculateDiffInMeters() {
        // The first update, or any update before distances were ever computed, moves the baseline
        // to the current fix and asks for distances. The baseline then equals the fix, so the
        // check below measures 0 and does not ask twice.
        if (!locationRequested) {
            lastCurrentLat = cLat
            lastCurrentLng = cLng
            requestDistanceMatrix()
        }
        val lastLocation = Location("")
        lastLocation.latitude = lastCurrentLat
        lastLocation.longitude = lastCurrentLng

        val newLocation = Location("")
        newLocation.latitude = cLat
        newLocation.longitude = cLng

        // Straight-line distance in meters. For example, if the minimum distance were 500, a move
        // of 620 meters would move the baseline and re-sort the sites, while a move of 300 would
        // change nothing.
        val distance = lastLocation.distanceTo(newLocation)
        /*if moved farther than the minimum distance, re-calculate the distances to the sites*/
        if (distance > AppConstants.RE_REQUEST_MIN_DISTANCE) {
            lastCurrentLat = cLat
            lastCurrentLng = cLng
            requestDistanceMatrix()
        }
    }

    /*Request sites of the user*/
    fun requestSiteListData() {
        // The current position goes with the user id. The reply comes back as a ListDataEvent with
        // code USER_SITES.
        if (NetworkConnection.isConnected(this)) {
            val userSites = GetUserSites()
            userSites.latitude = cLat
            userSites.longitude= cLng
            userSites.userId =AppSession.getSessionInstance().userData!!.userID
            showProgressDialog(R.string.please_wait)
            NetworkController.getControllerInstance().getSitesByUser(userSites)
        } else {
            showAlertDialog(
                dialogId = -1,
                message = getString(R.string.no_internet),
                positiveButtonText = getString(R.string.ok)
            )
        }
    }


    /*Calculate distance between sites and current location*/
    fun requestDistanceMatrix() {
        // Nothing is computed until sites are loaded. A fix whose latitude and longitude both
        // truncate to 0, such as 0.4 and -0.7, counts as no fix yet.
        if (sitesList.isEmpty()) {
            return
        } else if (cLat.toInt() != 0 || cLng.toInt() != 0) {
            if (!distanceRequestInProgress) {
                // The flag is set before the calculation, and calculateDistanceTemp clears it at
                // its end.
                distanceRequestInProgress = true
                calculateDistanceTemp()
            }
        }
    }

    private fun requestApplicationVersion() {
        if (NetworkConnection.isConnected(this)) {
            // The progress dialog stays up until the APP_VERSION event arrives; a failed check
            // goes straight on to the site list request.
            showProgressDialog(R.string.please_wait)
            NetworkController.getControllerInstance().getAppVersion()
        } else {
            showAlertDialog(
                dialogId = -1,
                message = getString(R.string.no_internet),
                positiveButtonText = getString(R.string.ok)
            )

        }
    }

    private fun loadDataFromLocal() {
        var s = SharedPreferencesHelper.getInstance().siteList
        if (s != null) {
            var listType = object : TypeToken<List<Site>>() {}.type
            sitesList.addAll(Gson().fromJson(s, listType))
            separateVisitedSites()
            setTabsText()
        }
    }

    private fun calculateDistanceTemp() {
        // Works on the session's two lists, not on sitesList, because those are what the fragments
        // show.
        val inCompleteCount = AppSession.getSessionInstance().inCompleteSites.size
        val size = AppSession.getSessionInstance().completedSites.size
        for (i in 0 until inCompleteCount) {
            val site = AppSession.getSessionInstance().inCompleteSites[i]
            // Distances are whole meters, with the fraction dropped: 1234.7 becomes 1234. A site
            // without coordinates gets -1 and so sorts to the top of its list.
            AppSession.getSessionInstance().inCompleteSites[i].distance =
                calculateDistanceToStation(site).toInt()
        }

        for (i in 0 until size) {
            val site = AppSession.getSessionInstance().completedSites[i]
            AppSession.getSessionInstance().completedSites[i].distance =
                calculateDistanceToStation(site).toInt()
        }
        // The sorted copy is written back into the same list objects, which keeps any reference
        // the fragments hold to those lists.
        val sortedIncomplete = AppSession.getSessionInstance().inCompleteSites.sortedWith(compareBy { it.distance })
        AppSession.getSessionInstance().inCompleteSites.clear()
        AppSession.getSessionInstance().inCompleteSites.addAll(sortedIncomplete)
        val sortedCompleted = AppSession.getSessionInstance().completedSites.sortedWith(compareBy { it.distance })
        AppSession.getSessionInstance().completedSites.clear()
        AppSession.getSessionInstance().completedSites.addAll(sortedCompleted)
        // From now on calculateDiffInMeters only asks again after a move past the minimum
        // distance.
        locationRequested = true
        distanceRequestInProgress = false
        (mCurrentFragment as SiteListFragment).notifySitesData()
    }


    private fun calculateDistanceToStation(site: Site): Float {
        // Both coordinates must be present; otherwise -1 is returned as a marker, not a real
        // distance.
        if(site.latitude != null && site.longitude!=null){
        val siteLocation = Location("")
        siteLocation.latitude = site.latitude!!
        siteLocation.longitude = site.longitude!!

        val currentLocation = Location("")
        currentLocation.latitude = cLat
        currentLocation.longitude = cLng

        return siteLocation.distanceTo(currentLocation)
        }
        return (-1).toFloat()
    }

    @Subscribe
    fun onEvent(event: ListDataEvent<Any>) {
        /*Sites list from server*/

        if (event.responseCode == ApiCode.USER_SITES) {
            // The list is cleared before the status check. On a failed request,
            // separateVisitedSites then empties both session lists and the tabs show their plain
            // labels.
            sitesList.clear()
            if (event.status) {
                if (event.data != null) {
                    sitesList.addAll(event.data as MutableList<Site>)

                    // The fresh list is also stored as JSON in shared preferences.
                    SharedPreferencesHelper.getInstance().saveSiteList(Gson().toJson(sitesList))
                }
            } else {
                // An "unauthorized" error shows a dialog with id 401, and onActionDone turns that
                // dialog's confirm into a logout.
                if (event.errorMessage == "unauthorized") {
                    showAlertDialog(
                        dialogId = 401,
                        message = "Session expired",
                        positiveButtonText = getString(R.string.ok)
                    )
                } else {
                    showAlertDialog(
                        dialogId = -1,
                        message = event.errorMessage,
                        positiveButtonText = getString(R.string.ok)
                    )
                }
            }

            // Runs on success and on failure, so the progress dialog from requestSiteListData is
            // always closed.
            dismissProgress()
            separateVisitedSites()
            setTabsText()
        }
    }

    @Subscribe
    fun onEvent(event: SingleDataEvent<Any>) {
        if (event.responseCode == ApiCode.DISTANCE_MATRIX) {
            if (event.status) {
                var resp = event.data as DistanceMatrixResp
                // Only the first row is read, and its elements are matched to sites by position.
                if (resp != null && resp.rows != null && resp.rows!!.size > 0) {
                    val inCompleteCount = AppSession.getSessionInstance().inCompleteSites.size

                    val elements = resp.rows!![0].elements!!
                    var i = 0
                    for (element in elements) {
                        // A missing distance is stored as -1, so that site sorts first.
                        val distance = if (element.distance != null) element.distance!!.value else -1
                        // The first elements go to the incomplete sites and the rest to the
                        // completed ones. For example, with 3 incomplete sites, element index 3 is
                        // written to completedSites[0].
                        if (i < inCompleteCount) {
                            AppSession.getSessionInstance().inCompleteSites[i].distance = distance
                        } else {
                            AppSession.getSessionInstance().completedSites[i - inCompleteCount].distance =
                                distance
                        }
                        i++

                    }


                    // Re-sorts both lists in place as calculateDistanceTemp does, so the nearest
                    // site comes first.
                    val sortedIncomplete = AppSession.getSessionInstance().inCompleteSites.sortedWith(compareBy { it.distance })
                    AppSession.getSessionInstance().inCompleteSites.clear()
                    AppSession.getSessionInstance().inCompleteSites.addAll(sortedIncomplete)
                    val sortedCompleted = AppSession.getSessionInstance().completedSites.sortedWith(compareBy { it.distance })
                    AppSession.getSessionInstance().completedSites.clear()
                    AppSession.getSessionInstance().completedSites.addAll(sortedCompleted)
                    locationRequested = true
                }
            }
            (mCurrentFragment as SiteListFragment).notifySitesData()
            // The flag is cleared even when the response failed or had no rows, so a later
            // location change can try again.
            distanceRequestInProgress = false
        } else if (event.responseCode == ApiCode.APP_VERSION) {
            if (event.status) {
                dismissProgress()
                // A successful version check goes to checkVersion, which either asks for an update
                // or loads the site list.
                val version = (event.data as AppVersion).applicationVersion!!
                checkVersion(version)
            } else {
                // A failed version check does not block the user; the site list is loaded anyway.
                requestSiteListData()
            }

        }
    }

    override fun onActionDone() {
        super.onActionDone()
    }

    override fun onActionDone(actionId: Int) {
        super.onActionDone(actionId)
        when (actionId) {
            // 401 is the id of the session-expired dialog from the USER_SITES handler.
            401 -> {
                logout()
            }
        }
    }

    fun setTabsText() {
        // Counts come from the session lists that separateVisitedSites fills. For example, 3
        // pending and 2 completed give the pending label with " (3/5)" and the completed label
        // with " (2/5)".
        var inCompleteCount = AppSession.getSessionInstance().inCompleteSites.size
        var completedCount = AppSession.getSessionInstance().completedSites.size
        val total = inCompleteCount + completedCount
        // With no sites at all, the labels carry no counts.
        if (total > 0) {
            tabLayout.getTabAt(0)!!.text = getString(R.string.pending) + " (" + inCompleteCount + "/" + total + ")"
            tabLayout.getTabAt(1)!!.text = getString(R.string.completed) + " (" + completedCount + "/" + total + ")"
        } else {
            tabLayout.getTabAt(0)!!.text = getString(R.string.pending)
            tabLayout.getTabAt(1)!!.text = getString(R.string.completed)
        }
    }

    private fun separateVisitedSites() {

        // Ids the session already marks as in progress; they only flag incomplete sites and do not
        // move a site between the lists.
        val inProgressSitesIds = AppSession.getSessionInstance().inProgressSitesIds
        AppSession.getSessionInstance().completedSites.clear()
        AppSession.getSessionInstance().inCompleteSites.clear()
        var matchedSite: Site? = null
        var matchedSiteIndex=0
        for (site in sitesList) {
            val lastVisitedDate: String? = site.lastVisitedDate
            // A site counts as completed only if it has a last visit date, is not rejected by
            // either reject status, and was visited in the current local year and month. A site
            // last visited in an earlier month goes back to pending.
            if (lastVisitedDate != null && site.statusID!=AppConstants.REJECTED && site.statusID!=AppConstants.REJECTED_BY_AGENT && com.lordenix.nkhelper.utilhelper.Utils.convertUtcToLocal(
                    lastVisitedDate, AppConstants.SERVER_DATE_FORMAT, "yyyy-MM"
                ) == com.lordenix.nkhelper.utilhelper.Utils.getDateToday("yyyy-MM")
            ) {
                site.currentMonthVisited = true
                AppSession.getSessionInstance().completedSites.add(site)
            } else {
                site.currentMonthVisited = false
                site.inProgress = inProgressSitesIds.contains(site.siteID)
                AppSession.getSessionInstance().inCompleteSites.add(site)
            }
        }
        // Rebuilds sitesList in pending-then-completed order, the order the DISTANCE_MATRIX
        // handler relies on.
        sitesList.clear()
        sitesList.addAll(AppSession.getSessionInstance().inCompleteSites)
        sitesList.addAll(AppSession.getSessionInstance().completedSites)
        if(sitesList.size>0){
            // The baseline is reset to the current fix so that location distance checks start from
            // where the list was loaded.
            lastCurrentLat= cLat
            lastCurrentLng = cLng
            val siteState = SharedPreferencesHelper.getInstance().getSiteState()
            // A saved in-progress state with stored site data marks the matching pending site as
            // in progress.
            if (siteState ==   AppConstants.SITE_STATE_IN_PROGRESS) {
                val jsonObjectSiteData =
                    SharedPreferencesHelper.getInstance().getSiteData()
                // When no site data is stored, Gson yields null and the search is skipped. matchedSite
                // then stays null, and nothing below is marked.
                val addSiteData = Gson().fromJson<AddSiteData>(jsonObjectSiteData, AddSiteData::class.java)
                // The matched site also becomes the session's selected site, together with its
                // index in the pending list.
                if (addSiteData != null) {
                    matchedSiteIndex=0
                    for (site in AppSession.getSessionInstance().inCompleteSites ) {
                        if ( site.siteID == addSiteData.siteID!!.toInt() ) {
                            AppSession.getSessionInstance().selectedSite=site
                            AppSession.getSessionInstance().selectedSitePosition=matchedSiteIndex
                            matchedSite = site
                            break
                        }
                        // When the loop breaks, matchedSiteIndex holds the index of the matched site. It is
                        // used below only when matchedSite is set.
                        matchedSiteIndex++
                    }
                }
                // matchedSiteIndex is valid here only because matchedSite was set by a match in the loop.
                if (matchedSite != null && siteState ==  AppConstants.SITE_STATE_IN_PROGRESS   ) {
                    // The site is flagged and given the in-progress status. Its data is stored
                    // again under its own id, and its id goes into the session's pending set.
                    AppSession.getSessionInstance().inCompleteSites[matchedSiteIndex].inProgress=true
                    AppSession.getSessionInstance().inCompleteSites[matchedSiteIndex].statusID=AppConstants.IN_PROGRESS
                    SharedPreferencesHelper.getInstance().saveSiteData(addSiteData.siteID.toString(), jsonObjectSiteData)
                    AppSession.getSessionInstance().addSiteIdToPending(matchedSite.siteID)
                    // The saved state is set to closed, so a later load does not repeat this
                    // matching.
                    SharedPreferencesHelper.getInstance().saveSiteState(AppConstants.SITE_STATE_CLOSED)
                }

                // Distances are computed in both branches, after any in-progress site has been
                // marked.
                requestDistanceMatrix()
            }
            else {
                requestDistanceMatrix()
            }
        }
        (mCurrentFragment as SiteListFragment).notifySitesData()
    }

    private fun checkVersion(version: String) {
        try {
            // An outdated version shows a choice dialog. Either choice closes this screen, so the
            // site list is never loaded.
            if (Utils.isVersionOld(version)) {
                DialogUtils.showChoiceDialog(this@HomeActivity,
                        101,
                        "",
                        getString(R.string.app_update_description),
                        getString(R.string.update),
                        getString(R.string.cancel),
                        object:AlertOptionDialog.DialogActionSelectedListener{                           override fun onSelectedPositive() {
                            try {
                                // Tries the store app first. If no app can handle that link,
                                // ActivityNotFoundException opens the store's web page instead.
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + "com.renbetix.smartpetrotracker")
                                    )
                                )
                            } catch (ex: ActivityNotFoundException) {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + "com.renbetix.smartpetrotracker")
                                    )
                                )
                            }
                            finish()
                        }

                        override fun onSelectedNegative() {
                            finish()
                        }

                        })
            } else {
                requestSiteListData()
            }
        } catch (e: Exception) {
            // If the version check throws, the screen carries on as if the version were current
            // and loads the site list.
            requestSiteListData()
        }
    }

}
