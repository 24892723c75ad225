/*
 * Drives the home and session screens under Robolectric from the user's side. Each test starts
 * Login or Home through an ActivityController, works real views and dialog fragments, and checks
 * shown text, started intents and stored preferences. TestServer is reset before each test and
 * answers the app's requests. TestServer.idleUntil runs the main looper until an asynchronous
 * result appears, such as a tab title change, a toast or a started activity. The helpers shown,
 * nextStarted and rows turn that looping into plain values. Each test ends by pausing, stopping
 * and destroying its controllers.
 */
package com.renbetix.smartpetrotracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.lordenix.nkhelper.ui.AlertOptionDialog
import com.lordenix.nkhelper.ui.SingleButtonAlert
import com.renbetix.smartpetrotracker.views.dialogs.DialogConnectionErrorFragment
import com.renbetix.smartpetrotracker.views.home.HomeActivity
import com.renbetix.smartpetrotracker.views.login.LoginActivity
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.time.Duration

/** G1, home and session: J2, J4, J5, J6, J26, J27, J29 through the screens, answered by the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /**
     * A getter, so each access reads the application of the current test's Robolectric environment
     * instead of one captured when the object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before each @Test, so each test starts from TestServer's initial data whatever an
        // earlier test logged in or stored.
        TestServer.reset()
    }

    /**
     * Fragment transactions are committed later on the main looper, so the looper is idled first;
     * without it a dialog that was just shown would not be in the list yet.
     */
    private inline fun <reified T : Fragment> AppCompatActivity.shown(): T? {
        shadowOf(Looper.getMainLooper()).idle()
        // Takes the most recently added fragment of type T, or null when none is attached.
        return supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()
    }

    /**
     * Fails with a NullPointerException when the fragment has no view.
     */
    private fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()

    /**
     * Polls until the activity records a started intent.
     */
    private fun nextStarted(activity: AppCompatActivity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the predicate keeps it in next
        // instead of reading it a second time afterwards.
        TestServer.idleUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** Home as Splash or Login opens it, with the list loaded after the version check. */
    private fun openHome(): ActivityController<HomeActivity> =
        Robolectric.buildActivity(HomeActivity::class.java).setup().also { home ->
            TestServer.idleUntil { home.get().tabLayout.getTabAt(0)!!.text.toString() != "Pending" || home.get().shown<SingleButtonAlert>() != null }
        }

    /** Title | distance | last visit (or "-" when hidden) | address of each row of the shown tab. */
    private fun rows(home: HomeActivity): List<List<String>> {
        // Flushes pending adapter updates so the rows are bound before the list is measured.
        shadowOf(Looper.getMainLooper()).idle()
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Nothing here lays views out by itself, so the list is measured and laid out at 480 by
        // 1600 pixels to make the adapter create rows. Only the rows that fit in that height
        // become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        // Children come in screen order, so the result follows the list's current sort.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            val visit = row.findViewById<TextView>(R.id.tvSiteLastVisitDate)
            // For example, a row whose tvSiteLastVisitDate is hidden gives title, distance, "-",
            // address.
            listOf(R.id.tvItemTitle, R.id.tvSiteDistance).map { row.findViewById<TextView>(it).text.toString() } +
                (if (visit.visibility == View.VISIBLE) visit.text.toString() else "-") + row.findViewById<TextView>(R.id.tvSiteAddress).text.toString()
        }
    }

    /**
     * Leaves the state a real earlier login would, with a token and user JSON in
     * SharedPreferencesHelper, which the logout tests later expect to be cleared.
     */
    private fun storeSession() {
        val login = TestServer.logIn()
        // Takes the token from AppSession after TestServer.logIn, so the stored header matches the
        // session held in memory.
        SharedPreferencesHelper.getInstance().saveSecurityHeader(AppSession.getSessionInstance().authToken)
        SharedPreferencesHelper.getInstance().saveUserData(Gson().toJson(login.userData))
    }

    /** J2: empty fields give one alert with both errors; a wrong password the server's message; the seed user opens Home. */
    @Test
    fun logInValidatesThenShowsServerMessageThenOpensHomeWithUserName() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        // Lets the activity's setup work finish before the first click.
        shadowOf(Looper.getMainLooper()).idle()
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // The also idles the looper before the fragment list is read, so the alert's transaction
        // has been committed.
        val alerts = login.supportFragmentManager.also { shadowOf(Looper.getMainLooper()).idle() }.fragments.filterIsInstance<SingleButtonAlert>()
        // One alert, not two, shows both validation errors are joined into a single message.
        assertEquals(1, alerts.size)
        assertEquals("Please enter a valid e-mail address\nPlease enter your password", alerts[0].text(com.lordenix.nkhelper.R.id.tvAlert))
        // The alert is dismissed so it does not cover the toast and the screen change that follow.
        alerts[0].view!!.findViewById<Button>(com.lordenix.nkhelper.R.id.btnAlert).performClick()

        login.findViewById<EditText>(R.id.edtUserName).setText(TestServer.USER)
        login.findViewById<EditText>(R.id.edtPassword).setText("wrong-password")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // The login answer comes back asynchronously, so the test waits for any toast before
        // comparing its text.
        TestServer.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.edtPassword).setText(TestServer.PASSWORD)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        val next = nextStarted(login)
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // Login finishes itself after starting Home.
        assertTrue(login.isFinishing)
        assertTrue(SharedPreferencesHelper.getInstance().isLoggedIn)
        controller.pause().stop().destroy()

        // Home is built from the very intent Login started, so whatever Login put in it reaches
        // Home.
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup()
        assertEquals("Sara Malik", home.get().nav_view.getHeaderView(0).findViewById<TextView>(R.id.tvUserName).text.toString())
        // The first tab title gains counts only once the list has loaded, so leaving the plain
        // "Pending" marks the end of loading.
        TestServer.idleUntil { home.get().tabLayout.getTabAt(0)!!.text.toString() != "Pending" }
        home.pause().stop().destroy()
    }

    /** J6 then J4: the seed version (3.11) is the app's, so no update prompt and the list loads: tabs counted, rows shown. */
    @Test
    fun homeChecksVersionThenListsPendingAndCompletedSites() {
        // Only TestServer is logged in here; no session is written to preferences.
        TestServer.logIn()
        val controller = openHome()
        val home = controller.get()
        // No AlertOptionDialog means the version check raised no update prompt.
        assertNull(home.shown<AlertOptionDialog>())
        // The tab titles carry counts out of all sites: 3 of the 4 are pending and 1 is completed.
        assertEquals("Pending (3/4)", home.tabLayout.getTabAt(0)!!.text)
        assertEquals("Completed (1/4)", home.tabLayout.getTabAt(1)!!.text)
        val pending = rows(home)
        assertEquals(listOf("North Gate Station", "Canal View Station", "Hill Top Station"), pending.map { it[0] })
        // The first row has an empty distance, since no location fix has come yet, then "-"
        // because its visit date is hidden, then its address.
        assertEquals(listOf("", "-", "12 Ring Road"), pending[0].drop(1))
        // A two-digit day, a three-letter month, a four-digit year, then a two-digit 12-hour time
        // with AM or PM.
        assertTrue(pending[1][2], pending[1][2].matches(Regex("\\d{2} \\w{3} \\d{4}, \\d{2}:\\d{2} [AP]M")))

        // Switching tabs changes which list rows() reads, so the completed site is checked the
        // same way.
        home.tabLayout.getTabAt(1)!!.select()
        assertEquals(listOf("Market Square Station"), rows(home).map { it[0] })
        controller.pause().stop().destroy()
    }

    /** J5: each fix on Home sorts the pending rows nearest first and shows "x.x km". */
    @Test
    fun locationUpdatesReorderSitesByDistance() {
        // The permission is granted before Home opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestServer.logIn()
        val controller = openHome()
        // The shadow LocationManager lets the test deliver GPS fixes to Home's listeners.
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun fix(lat: Double, lng: Double) {
            // The looper clock moves on three seconds before each fix. Its time and
            // elapsedRealtimeNanos are read from the clocks at that moment, so each fix is newer
            // than the one before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // At this fix Hill Top Station is the site at 0.0 km, so it comes first and the others
        // follow by distance.
        fix(33.76, 73.12)
        assertEquals(listOf(listOf("Hill Top Station", "0.0 km"), listOf("Canal View Station", "7.9 km"), listOf("North Gate Station", "9.3 km")),
            rows(controller.get()).map { it.take(2) })
        // A second fix reverses the order, showing the rows are sorted again on each update, not
        // only on the first.
        fix(33.70, 73.05)
        assertEquals(listOf(listOf("North Gate Station", "0.0 km"), listOf("Canal View Station", "1.4 km"), listOf("Hill Top Station", "9.3 km")),
            rows(controller.get()).map { it.take(2) })
        controller.pause().stop().destroy()
    }

    /** J26: btnLogout asks first; Yes clears the stored session and opens Login. */
    @Test
    fun logoutAfterConfirmationClearsSessionAndOpensLogin() {
        // A stored session is needed here so the test can check that logout clears it.
        storeSession()
        val controller = openHome()
        val home = controller.get()
        home.btnLogout.performClick()
        // Nothing is cleared yet; the click only shows the confirmation.
        val confirm = home.shown<AlertOptionDialog>()!!
        assertEquals("Do you really want to logout?", confirm.text(com.lordenix.nkhelper.R.id.tvAlert))
        // btnOk is the dialog's confirming button.
        confirm.view!!.findViewById<Button>(com.lordenix.nkhelper.R.id.btnOk).performClick()

        assertEquals(LoginActivity::class.java.name, nextStarted(home).component!!.className)
        assertTrue(home.isFinishing)
        // Logout clears the stored header and the login flag, and leaves the in-memory token as an
        // empty string.
        assertNull(SharedPreferencesHelper.getInstance().securityHeader)
        assertFalse(SharedPreferencesHelper.getInstance().isLoggedIn)
        assertEquals("", AppSession.getSessionInstance().authToken)
        controller.pause().stop().destroy()
    }

    /** J4 pull to refresh, then J26 after a 401: "Session expired" (alert 401), OK logs out to Login. */
    @Test
    fun refreshWithExpiredSessionShowsSessionExpiredThenLogsOut() {
        storeSession()
        val controller = openHome()
        val home = controller.get()
        // Only the in-memory token is replaced, so the refresh request carries a token the server
        // refuses while the stored session is still in place.
        AppSession.getSessionInstance().authToken = "Bearer expired"
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // onRefresh is called directly through SwipeRefreshLayout's private mListener, not by a
        // gesture, so the spinner is switched on by hand as a swipe would. Then the test can check
        // that the error path turns it off.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestServer.idleUntil { home.shown<SingleButtonAlert>() != null }
        assertFalse(swipe.isRefreshing)
        // After the failed refresh the first tab loses its counts and shows plain "Pending".
        assertEquals("Pending", home.tabLayout.getTabAt(0)!!.text)
        val alert = home.shown<SingleButtonAlert>()!!
        assertEquals("Session expired", alert.text(com.lordenix.nkhelper.R.id.tvAlert))
        alert.view!!.findViewById<Button>(com.lordenix.nkhelper.R.id.btnAlert).performClick()

        // Confirming the session-expired alert goes through the same logout, ending on Login with
        // the stored header cleared.
        assertEquals(LoginActivity::class.java.name, nextStarted(home).component!!.className)
        assertNull(SharedPreferencesHelper.getInstance().securityHeader)
        controller.pause().stop().destroy()
    }

    /** Error path of J6: no network on open gives the no-internet alert and no request. */
    @Test
    fun homeWithoutNetworkShowsNoInternetAlert() {
        TestServer.logIn()
        // A null active network makes the app find no connection when Home opens.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val alert = controller.get().shown<SingleButtonAlert>()!!
        // Compared against the string resource, so the check holds in any locale the resources
        // provide.
        assertEquals(app.getString(R.string.no_internet), alert.text(com.lordenix.nkhelper.R.id.tvAlert))
        controller.pause().stop().destroy()
    }

    /** J27: a screen with the check on (Login) resumes with GPS off: the warning, whose button opens the location settings. */
    @Test
    fun resumeWithGpsOffWarnsAndOffersLocationSettings() {
        // GPS is disabled before Login is built, so its check on resume already finds the provider
        // off.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        val warning = login.shown<DialogConnectionErrorFragment>()!!
        assertEquals("Location (GPS) is off.", warning.text(R.id.tvErrorMessage))
        val enable = warning.view!!.findViewById<Button>(R.id.btnEnableLocation)
        assertEquals(View.VISIBLE, enable.visibility)
        enable.performClick()
        // The dialog's button starts the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(login).nextStartedActivity.action)
        controller.pause().stop().destroy()
    }

    /** J29: with READ_PHONE_STATE granted, Home saves ANDROID_ID as the tracker's device id. */
    @Test
    fun homeSavesAndroidIdAsDeviceId() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // A known ANDROID_ID is written so the saved value can be compared exactly.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6")
        TestServer.logIn()
        val controller = openHome()
        // The id is read straight from the "tracker_preferences" file under the key "imei", which
        // is where Home stores it.
        assertEquals("a1b2c3d4e5f6", app.getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE).getString("imei", null))
        controller.pause().stop().destroy()
    }
}
