/*
 * Robolectric tests for the site details: the map, the site screen and what its buttons start,
 * driven from HomeActivity against TestServer. Each test starts with a reseeded server and a
 * logged-in session. Screens are built through start(), which keeps their controllers so tearDown
 * can destroy them, newest first. Home is created once per test and loads its sites. tapSiteRow
 * clicks a row and returns the recorded intent, which the test then builds into SiteInfoActivity.
 * locateAt must come before a screen is built, so that the screen's location lookup finds the fix.
 * siteInfo waits for the road distance from the server.
 */
package com.renbetix.smartpetrotracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lordenix.nkhelper.ui.SingleButtonAlert
import com.renbetix.smartpetrotracker.views.CheckInActivity
import com.renbetix.smartpetrotracker.views.FeedbackActivity
import com.renbetix.smartpetrotracker.views.SiteInfoActivity
import com.renbetix.smartpetrotracker.views.SitesMapsActivity
import com.renbetix.smartpetrotracker.views.dataform.AddEditSiteDataActivity
import com.renbetix.smartpetrotracker.views.home.HomeActivity
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_site_info.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** G2, site details: J7-J13, from Home's site rows and drawer through SiteInfoActivity. */
@RunWith(RobolectricTestRunner::class)
class SiteInfoJobsTest {
    /**
     * Read each time, so it is the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every screen built by start() is listed here so tearDown can destroy it, even when an
     * assertion fails first.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        // Spinners pick their entry on layout, with the selected view, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Reset clears the session, so logIn must come after it to leave a token in AppSession.
        TestServer.reset()
        TestServer.logIn()
    }

    @After
    fun tearDown() {
        // Reversed order destroys a screen before the one that started it.
        controllers.reversed().forEach { it.pause().stop().destroy() }
    }

    /**
     * A null intent gives the activity Robolectric's default launch intent.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { controllers.add(it) }.get()

    /** The user leaves the screen (its EventBus subscription ends with it). */
    private fun close(activity: Activity) =
        controllers.first { it.get() === activity }.also { controllers.remove(it) }.pause().stop().destroy()

    /**
     * Removes and returns the oldest recorded start; the declared non-null type makes this throw
     * when nothing was started.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Buttons and EditTexts are TextViews too, so form fields and labels are both collected.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * JUnit makes a new test object for each test, so each test gets its own Home.
     */
    private var home: HomeActivity? = null

    /** Home with the user's sites loaded as its pull to refresh loads them (no location known yet). */
    private fun home(): HomeActivity = home ?: start(HomeActivity::class.java).also {
        home = it
        // Calls the load directly, the same way pull to refresh does, rather than simulating the
        // gesture.
        it.requestSiteListData()
        // The Pending list is filled from the session's incomplete sites, so this waits until the
        // server's answer has arrived.
        TestServer.idleUntil { AppSession.getSessionInstance().inCompleteSites.isNotEmpty() }
    }

    /** Taps the site's row on Home (Pending tab, or Completed) and returns the screen it starts. */
    private fun tapSiteRow(name: String, completed: Boolean = false): Intent {
        val home = home()
        // Tab 0 holds pending sites and tab 1 completed ones.
        home.tabLayout.getTabAt(if (completed) 1 else 0)!!.select()
        // Elvis binds tighter than >, so this reads (childCount ?: 0) > 0, and a missing list
        // counts as zero rows.
        TestServer.idleUntil { home.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0 > 0 }
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Only rows that are laid out are searched; first throws if the named site has no row on
        // screen.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvItemTitle).text == name }
        row.findViewById<View>(R.id.rootView).performClick()
        return next(home)
    }

    /** SiteInfoActivity from the row's intent, once the Distance Matrix stand-in's answer shows. */
    private fun siteInfo(rowIntent: Intent, distance: String): SiteInfoActivity = start(SiteInfoActivity::class.java, rowIntent).also {
        // The distance is the last field filled from the server, so a match means the screen has
        // its data.
        TestServer.idleUntil { it.tvSiteDistance.text.toString() == distance }
    }

    @Test
    fun j7_mapShowsOneMarkerPerSiteAndCentresOnMe() {
        val home = home()
        // Opens the map from the drawer; the map screen is only recorded, then built below.
        home.nav_view.menu.performIdentifierAction(R.id.nav_map, 0)
        val intent = next(home)
        assertEquals(SitesMapsActivity::class.java.name, intent.component!!.className)
        // Set after the tap and before the map is built, so its location read finds this point.
        locateAt(33.7050, 73.0700)
        val map = start(SitesMapsActivity::class.java, intent)
        // In these tests the map fragment's view is a TextView whose lines list each marker and
        // then the camera.
        val mapView = map.supportFragmentManager.findFragmentById(R.id.map)!!.view as TextView
        // The camera line comes last, so once it appears all markers are listed.
        TestServer.idleUntil { mapView.text.contains("Camera") }
        // Each of the four seed sites gets one marker, and the camera sits at the device's point
        // at zoom 14.
        assertEquals(listOf("North Gate Station: 33.7, 73.05", "Canal View Station: 33.71, 73.06",
            "Hill Top Station: 33.76, 73.12", "Market Square Station: 33.73, 73.09",
            "Camera: 33.705, 73.07, zoom 14.0"), mapView.text.lines())
    }

    @Test
    fun j8_siteDetailsWithRoadDistanceAndCheckInInsideTheRadius() {
        val intent = tapSiteRow("Canal View Station")
        assertEquals(SiteInfoActivity::class.java.name, intent.component!!.className)
        // Set before the screen is built, since the distance request uses the fix read at startup.
        locateAt(33.7130, 73.0600)
        val info = siteInfo(intent, "0.3 km Away")
        // The feedback button shows only once the last visit has loaded, so the fields below are
        // complete.
        TestServer.idleUntil { info.iBtnFeedback.visibility == View.VISIBLE }
        assertEquals("Canal View Station", info.tvSiteName.text.toString())
        assertEquals("Site ID : 5002", info.tvSiteID.text.toString())
        assertEquals("4 Canal Bank", info.tvAddress.text.toString())
        assertEquals("Riverton", info.tvCity.text.toString())
        assertEquals("Bilal Ahmed", info.tvTerritoryManager.text.toString())
        assertEquals("+10000000001", info.tvTerritoryManagerPhone.text.toString())
        // The last visit date is expected in the form two-digit day, three-letter month, year,
        // then hh:mm with AM or PM.
        assertTrue(info.tvSiteLastVisitDate.text.matches(Regex("\\d\\d \\w{3} \\d{4}, \\d\\d:\\d\\d [AP]M")))
        // Each feedback line is prefixed with a bullet character.
        assertEquals("\u25CF Forecourt clean", info.tvFeedback.text.toString())
        // The bg_btn background is what the check-in button carries here, with the device inside
        // the site's radius.
        assertEquals(R.drawable.bg_btn, shadowOf(info.btnCheckIn.background).createdFromResId)
        val map = info.supportFragmentManager.findFragmentById(R.id.map)!!.view as TextView
        // The site screen's map holds one marker, with the camera on the site at zoom 0.0.
        assertEquals(listOf("Canal View Station: 33.71, 73.06", "Camera: 33.71, 73.06, zoom 0.0"), map.text.lines())
    }

    @Test
    fun j9_directionsOpenMapsFromMeToTheSite() {
        // Set before the tap so the site screen built from the row finds this fix.
        locateAt(33.6900, 73.0400)
        val info = siteInfo(tapSiteRow("North Gate Station"), "1.4 km Away")
        info.btnDirections.performClick()
        val maps = next(info)
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // Naming the package sends the intent to the maps app only.
        assertEquals("com.google.android.apps.maps", maps.`package`)
        // saddr is the device's fix and daddr is the site's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=33.69,73.04&daddr=33.7,73.05", maps.dataString)
    }

    @Test
    fun j10_rejectedSiteShowsRemarksAndCallsTheManager() {
        // PermissionUtils asks the PackageManager, which under Robolectric reports every manifest
        // permission of the app as granted, so the request branch can't be reached here: the
        // user's grant is given up front.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val info = start(SiteInfoActivity::class.java, tapSiteRow("Hill Top Station"))
        assertEquals("Readings photos are not clear", info.tvRejectionRemarks.text.toString())
        assertEquals(View.VISIBLE, info.cardViewRejectionRemarks.visibility)
        // With CALL_PHONE granted, the phone view places the call at once rather than opening a
        // dialer.
        info.viewPhoneNo.performClick()
        val dial = next(info)
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:+10000000002", dial.dataString)
    }

    @Test
    fun j11_lastVisitReadingsOpenReadOnly() {
        val info = start(SiteInfoActivity::class.java, tapSiteRow("Canal View Station"))
        // Waits until the last visit's data is in the session, so the details button has something
        // to open.
        TestServer.idleUntil { AppSession.getSessionInstance().selectedSiteLastData != null }
        info.iBtnShowDetails.performClick()
        val form = start(AddEditSiteDataActivity::class.java, next(info))
        // Lets the form's posted setup run before its views are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Canal View Station", form.supportActionBar!!.title)
        assertEquals(View.GONE, form.findViewById<View>(R.id.btnSubmit).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.btnSubmitLater).visibility)
        // The tank stock field is found by its value from the last visit; a disabled field means
        // the form is read-only.
        val tankStock = textViews(form.window.decorView).first { it.text.toString() == "15000" }
        assertFalse(tankStock.isEnabled)
    }

    @Test
    fun j12_lastVisitFeedbackOpensInViewMode() {
        val info = start(SiteInfoActivity::class.java, tapSiteRow("Canal View Station"))
        TestServer.idleUntil { info.iBtnFeedback.visibility == View.VISIBLE }
        info.iBtnFeedback.performClick()
        val feedback = start(FeedbackActivity::class.java, next(info))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, feedback.findViewById<View>(R.id.btnSubmit).visibility)
        assertEquals(View.GONE, feedback.findViewById<View>(R.id.btnCancel).visibility)
        val list = feedback.findViewById<RecyclerView>(R.id.rvFeedback)
        // The last visit holds exactly one feedback entry.
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(textViews(list).any { it.text.toString() == "Forecourt clean" })
        // Its photo, kept on the recording device only, offers no add or retry here.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.iBtnAddFeedback).visibility)
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.iBtnRetryUploadFeedback).visibility)
    }

    @Test
    fun j13_checkInOnlyInsideTheRadiusAndOncePerMonth() {
        // Set 2.2 km from the site, which is outside the check-in radius.
        locateAt(33.7200, 73.0500)
        val far = siteInfo(tapSiteRow("North Gate Station"), "2.2 km Away")
        far.btnCheckIn.performClick()
        assertEquals(app.getString(R.string.reach_site_to_checkin), ShadowToast.getTextOfLatestToast())
        // Closing the screen ends its subscription before the next site screen opens.
        close(far)

        locateAt(33.7300, 73.0900)
        // The completed site is 0.0 km away, so the refusal below comes from this month's data,
        // not from distance.
        val visited = siteInfo(tapSiteRow("Market Square Station", completed = true), "0.0 km Away")
        visited.btnCheckIn.performClick()
        assertEquals(app.getString(R.string.already_added_data_for_this_month), ShadowToast.getTextOfLatestToast())
        close(visited)

        locateAt(33.7000, 73.0500)
        val near = siteInfo(tapSiteRow("North Gate Station"), "0.0 km Away")
        near.btnCheckIn.performClick()
        val checkIn = next(near)
        assertEquals(CheckInActivity::class.java.name, checkIn.component!!.className)
        // The site screen finishes itself once check-in opens.
        assertTrue(near.isFinishing)
        val screen = start(CheckInActivity::class.java, checkIn)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.imvCheckInAdd).visibility)
        // Check-in relies on the session's selected site, which the site screen set.
        assertEquals("North Gate Station", AppSession.getSessionInstance().selectedSite!!.siteName)
    }

    /** Location denied: asked once, not again on each resume; the distance stays unknown and check-in is refused. */
    @Test
    fun withoutLocationThePermissionIsAskedOnceAndCheckInIsRefused() {
        // The PackageManager here grants every permission the app requests, whatever its flags:
        // the permission is taken out of the list for the denial to be seen.
        val pkg = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Once the permission is dropped from the requested list, the check reports it as denied
        // and the screen has to ask.
        pkg.requestedPermissions = pkg.requestedPermissions.filter { it != Manifest.permission.ACCESS_FINE_LOCATION }.toTypedArray()
        // Built directly to keep the controller for pause and resume; it is still added to the
        // list so tearDown destroys it.
        val controller = Robolectric.buildActivity(SiteInfoActivity::class.java, tapSiteRow("North Gate Station")).setup()
        controllers.add(controller)
        val info = controller.get()
        val asked = shadowOf(info).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // Hands the denial to the screen as the system would after the user refuses.
        info.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A pause and resume stand for the user coming back; assertSame shows no new request was
        // made.
        controller.pause().resume()
        assertSame(asked, shadowOf(info).lastRequestedPermission)

        assertEquals("Finding distance", info.tvSiteDistance.text.toString())
        // Cleared so the null check below sees only what the check-in click starts.
        shadowOf(info).clearNextStartedActivities()
        info.btnCheckIn.performClick()
        assertEquals(app.getString(R.string.reach_site_to_checkin), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(info).nextStartedActivity)
    }

    @Test
    fun withoutNetworkTheLastVisitIsNotAskedForAndAnAlertSaysSo() {
        val intent = tapSiteRow("Canal View Station")
        // Set after the row tap, because Home needed the network to load its list, and before the
        // site screen is built.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val info = start(SiteInfoActivity::class.java, intent)
        // single() also checks that exactly one alert was shown.
        val alert = info.supportFragmentManager.fragments.filterIsInstance<SingleButtonAlert>().single()
        assertEquals(app.getString(R.string.no_internet),
            alert.view!!.findViewById<TextView>(com.lordenix.nkhelper.R.id.tvAlert).text.toString())
        // The last visit was never requested, so its feedback button stays hidden.
        assertEquals(View.GONE, info.iBtnFeedback.visibility)
    }

    @Test
    fun utilsPairsListIdsWithTextsAndDirectsToAnAddress() {
        val feedback = Utils.getFeedBackList(app)
        // Feedback IDs run from 9 to 15 in list order.
        assertEquals((9..15).toList(), feedback.map { it.feedbackID })
        assertEquals("Extra tanks at the site", feedback.single { it.feedbackID == 14 }.feedbackText)
        val rejection = Utils.getRejectionFeedBack(app)
        // Only the first and last rejection reasons are checked, with their IDs and texts.
        assertEquals(listOf(1 to "Site closed", 5 to "Other reason"),
            listOf(rejection.first(), rejection.last()).map { it.feedbackID to it.feedbackText })

        // A plain Activity serves as the context whose started intents are recorded.
        val screen = start(Activity::class.java)
        Utils.openMapNavigation(screen, 33.7, 73.05, "12 Ring Road")
        // The address goes into daddr as given, spaces included, without encoding.
        assertEquals("http://maps.google.com/maps?saddr=33.7,73.05&daddr=12 Ring Road", next(screen).dataString)
    }
}
