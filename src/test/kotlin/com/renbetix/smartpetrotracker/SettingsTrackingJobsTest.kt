/*
 * Robolectric tests that drive the settings, profile and tracking screens against TestServer. Each
 * test starts from a reseeded server and an empty session, logs in, and then builds HomeActivity
 * or SettingsActivity with Robolectric. It taps views, then checks the intents, dialogs, toasts
 * and logs that result. Robolectric records a started activity instead of launching it, so each
 * next screen is built from that recorded intent. Work posted to the main looper runs through
 * idle(). Network answers come on another thread, so the tests wait for them with
 * TestServer.idleUntil, and every controller is destroyed at the end.
 */
package com.renbetix.smartpetrotracker

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.lordenix.nkhelper.ui.DialogImagePickerFragment
import com.lordenix.nkhelper.ui.SingleButtonAlert
import com.renbetix.smartpetrotracker.tracker.AutostartReceiver
import com.renbetix.smartpetrotracker.tracker.Constants
import com.renbetix.smartpetrotracker.tracker.PrefrenceUtils
import com.renbetix.smartpetrotracker.tracker.TrackingService
import com.renbetix.smartpetrotracker.views.SettingsActivity
import com.renbetix.smartpetrotracker.views.home.HomeActivity
import com.renbetix.smartpetrotracker.views.profile.UserProfileFragment
import com.theartofdev.edmodo.cropper.CropImageActivity
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** G5, settings, profile and tracking: J23, J24, J25, J28, J30 through the screens, answered by the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTrackingJobsTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric created
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Reseeding matters because the password test changes the seed user's password; without
        // it, a later logIn with TestServer.PASSWORD would fail.
        TestServer.reset()
    }

    /**
     * Runs only what is already queued on the main looper, such as fragment transactions and
     * delivered callbacks; it does not wait for network threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private inline fun <reified T : Fragment> AppCompatActivity.shown(): T? {
        // Idling first lets pending fragment transactions commit, so a fragment added by the last
        // click is already in the list.
        idle()
        // lastOrNull returns the most recently added fragment of that type, which is the newest
        // alert when several are stacked, and null when there is none.
        return supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()
    }

    /**
     * The two !! make this throw when no SingleButtonAlert is showing, so callers wait for one
     * with idleUntil first.
     */
    private fun alertText(activity: AppCompatActivity) =
        activity.shown<SingleButtonAlert>()!!.view!!.findViewById<TextView>(com.lordenix.nkhelper.R.id.tvAlert).text.toString()

    /** Stores the session as LoginFragment does (app preferences and the tracker's), then opens Home. */
    private fun openHome(): ActivityController<HomeActivity> {
        // TestServer.logIn stores the token in AppSession with its "Bearer " prefix, and the same
        // prefixed value is copied into both preference stores below.
        val login = TestServer.logIn()
        SharedPreferencesHelper.getInstance().saveSecurityHeader(AppSession.getSessionInstance().authToken)
        SharedPreferencesHelper.getInstance().saveUserData(Gson().toJson(login.userData))
        PrefrenceUtils.setTokenPreference(app, Constants.PREF_TOKEN, AppSession.getSessionInstance().authToken)
        // The tracker's preferences take the numeric user ID as a string.
        PrefrenceUtils.setUserIDPreference(app, Constants.PREF_USERID, login.userData!!.userID.toString())
        // setup() runs create, start and resume, so HomeActivity finds the stored session from its
        // first callback.
        return Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    private fun openSettings(): ActivityController<SettingsActivity> {
        // Only AppSession is filled here; nothing goes to the preferences, and that is enough for
        // the Settings screen in these tests.
        TestServer.logIn()
        return Robolectric.buildActivity(SettingsActivity::class.java).setup()
    }

    /** Another program that handles the intent. */
    private fun installApp(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Other" } })

    /**
     * Depth-first in child order, so the fields come back in layout order; submitPasswords depends
     * on that order being current, new, confirm.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Fills current, new and confirm password in the open dialog and presses Yes. */
    private fun submitPasswords(current: String, new: String, confirm: String): Pair<AlertDialog, List<EditText>> {
        // Robolectric returns the last dialog shown, so while the password dialog stays open every
        // call refills the same instance.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = editTexts(dialog.window!!.decorView)
        // zip stops at the shorter list; if the dialog had fewer than three fields, the extra
        // texts would be dropped.
        fields.zip(listOf(current, new, confirm)).forEach { (field, text) -> field.setText(text) }
        // The dialog stays open when a local rule fails, which is what the isShowing assertions
        // check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog to fields
    }

    /** J23: drawer nav_manage opens Settings; length and match rules keep the dialog open; then the server's answer. */
    @Test
    fun changePasswordChecksRulesThenShowsServerResult() {
        val home = openHome()
        // Dispatches the drawer item as if it had been tapped; the started activity is only
        // recorded.
        home.get().nav_view.menu.performIdentifierAction(R.id.nav_manage, 0)
        val next = shadowOf(home.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        // The Settings screen is built from the recorded intent, so it receives whatever extras
        // Home put in it.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, next).setup()
        val settings = controller.get()

        settings.findViewById<View>(R.id.tvResetPass).performClick()
        // "abc" is shorter than the minimum length, so the new-password field gets the error and
        // the confirm field stays clean.
        val (dialog, fields) = submitPasswords(TestServer.PASSWORD, "abc", "xyz")
        assertEquals(settings.getString(R.string.min_length_check), fields[1].error.toString())
        assertEquals(null, fields[2].error)
        assertTrue(dialog.isShowing)
        // Both values are 8 characters, so they pass the length rule and fail only on the
        // mismatch, which is reported on the confirm field.
        submitPasswords(TestServer.PASSWORD, "newpass1", "newpass2")
        assertEquals(settings.getString(R.string.password_not_matching), fields[2].error.toString())
        assertTrue(dialog.isShowing)

        // This input passes both local rules, so the dialog closes and the request goes to the
        // server, whose refusal text shows in the alert.
        submitPasswords("wrongpw1", "newpass1", "newpass1")
        assertFalse(dialog.isShowing)
        TestServer.idleUntil { settings.shown<SingleButtonAlert>() != null }
        assertEquals("Current password is incorrect", alertText(settings))

        // A second view opens the same password dialog.
        settings.findViewById<View>(R.id.btnResetPassword).performClick()
        submitPasswords(TestServer.PASSWORD, "newpass1", "newpass1")
        // The earlier alert is still in the fragment list, so the wait is for the newest alert's
        // text to change rather than for any alert to appear.
        TestServer.idleUntil { alertText(settings) != "Current password is incorrect" }
        assertEquals(settings.getString(R.string.password_changed_successfully), alertText(settings))
        // Logging in with the new password shows the server stored it, not just that a success
        // text was shown.
        assertNotNull(TestServer.logIn(TestServer.USER, "newpass1").token)
        controller.pause().stop().destroy()
        home.pause().stop().destroy()
    }

    /** J24: btnReport hands the mail app a mailto intent carrying the user's name and e-mail. */
    @Test
    fun reportIssueOpensMailWithNameAndEmail() {
        val controller = openSettings()
        controller.get().findViewById<View>(R.id.btnReport).performClick()
        val mail = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("Report Issue", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body is passed as the assertion message, so a failure prints what the mail actually
        // contained.
        assertTrue(body, body.contains("Reporter Name:Sara Malik") && body.contains("Reporter Email:agent@example.com"))
        controller.pause().stop().destroy()
    }

    /** J25: the version text; the store link opens the Play Store, or its web page when no store app is installed. */
    @Test
    fun storeLinkOpensMarketOrWebPageAndVersionIsShown() {
        val controller = openSettings()
        val settings = controller.get()
        assertEquals("3.11", settings.findViewById<TextView>(R.id.tvAppVersion).text.toString())
        settings.findViewById<View>(R.id.tvGoToPlayStore).performClick()
        val market = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.renbetix.smartpetrotracker", market.dataString)

        // From here an intent that no installed activity resolves makes startActivity throw, as on
        // a device without a store app.
        shadowOf(app).checkActivities(true)
        installApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renbetix.smartpetrotracker")))
        settings.findViewById<View>(R.id.btnGoToPlayStore).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.renbetix.smartpetrotracker",
            shadowOf(settings).nextStartedActivity.dataString)
        controller.pause().stop().destroy()
    }

    /** J30: the drawer picture opens the profile over the list, with name and e-mail; a gallery pick, cropped, becomes the picture; one the crop screen cannot read is reported. */
    @Test
    fun profileShowsUserAndTakesPickedPicture() {
        // The write permission is granted up front, so the picker opens without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = openHome()
        val activity = home.get()
        // Waiting for Home's site list means its startup network work is done before the profile
        // opens over it.
        TestServer.idleUntil { AppSession.getSessionInstance().inCompleteSites.isNotEmpty() }
        activity.nav_view.getHeaderView(0).findViewById<View>(R.id.imvUserProfile).performClick()
        val profile = activity.shown<UserProfileFragment>()!!
        val name = profile.view!!.findViewById<TextView>(R.id.tvName)
        assertEquals("Sara Malik", name.text.toString())
        // A tap on the profile's name reaches no site row under it.
        shadowOf(activity).clearNextStartedActivities()
        // The tap point is 2 px inside the name view's top-left corner, in window coordinates.
        val at = IntArray(2).also { name.getLocationInWindow(it) }
        // A DOWN followed by an UP makes one tap; dispatching it through the activity sends it to
        // whichever view lies on top at that point.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + 2f, at[1] + 2f, 0))
        }
        idle()
        // No started activity means the site row under the profile did not take the tap.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("agent@example.com", profile.view!!.findViewById<TextView>(R.id.tvEmail).text.toString())

        val pick = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        installApp(pick)
        val imvUser = profile.view!!.findViewById<ImageView>(R.id.imvUser)
        // createdFromResId records which drawable resource the image was loaded from, so this
        // confirms the placeholder before any pick.
        assertEquals(R.drawable.ic_user, shadowOf(imvUser.drawable).createdFromResId)
        /** The picker's gallery option, the gallery app answering with the picture, then the crop screen. */
        fun pickFromGallery(picture: File) {
            imvUser.performClick()
            val picker = activity.shown<DialogImagePickerFragment>()!!
            val options = picker.view!!.findViewById<RecyclerView>(com.lordenix.nkhelper.R.id.rvMediaOptions)
            // A RecyclerView in this fragment has no size, so it gets an explicit measure and
            // layout; without them it has no child views to click.
            options.measure(0, 0)
            options.layout(0, 0, 480, 400)
            // The second option is the gallery one, as the ACTION_PICK check below confirms.
            options.getChildAt(1).performClick()
            val galleryIntent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_PICK, galleryIntent.action)
            // Delivers the gallery's answer to the activity's onActivityResult, carrying the
            // file's URI.
            shadowOf(activity).receiveResult(galleryIntent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            val cropIntent = shadowOf(activity).nextStartedActivity
            assertEquals(CropImageActivity::class.java.name, cropIntent.component!!.className)
            // Building the crop activity runs its startup, which sets the result that is then
            // passed back to Home.
            val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
            shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        }

        val picture = File(app.cacheDir, "picked.png")
        // A 40×40 PNG written to the cache is enough for the crop screen to read.
        picture.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pickFromGallery(picture)
        // Glide shows the picture circle-cropped to the view's size in place of ic_user.
        TestServer.idleUntil { shadowOf(imvUser.drawable).createdFromResId != R.drawable.ic_user }
        // A bitmap as wide as the view shows the picture was scaled to the view's size.
        assertEquals(imvUser.width, (imvUser.drawable as BitmapDrawable).bitmap.width)

        // A picture the crop screen can't read: the user is told why.
        pickFromGallery(File(app.cacheDir, "missing.png"))
        // orEmpty() keeps this a plain assertion failure when no toast was shown.
        assertTrue(ShadowToast.getTextOfLatestToast().orEmpty().contains("missing.png"))
        // Each opening of the picker made a gallery entry, and its closing removed it again.
        idle()
        val media = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Two openings of the picker made two inserts into the images table.
        assertEquals(2, shadowOf(app.contentResolver).insertStatements.count { it.uri == media })
        // Deleted entries are item URIs under the table URI, so the check matches that prefix; two
        // deletes pair with the two inserts.
        assertEquals(2, shadowOf(app.contentResolver).deletedUris.count { it.toString().startsWith("$media/") })
        home.pause().stop().destroy()
    }

    /** J28: Home starts the service and the repeating alarm on AutostartReceiver; each start posts the position to site/SaveTracking. */
    @Test
    fun trackingPostsPositionOnEveryAlarm() {
        // The location and phone-state permissions are granted up front, so Home starts tracking
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_PHONE_STATE)
        // Gives Settings.Secure.ANDROID_ID a known value for the code that reads it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val home = openHome()
        // nextStartedService removes the start it returns, so the check after the alarm sees only
        // the new start.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        // A 15 000 ms interval means an alarm every 15 seconds.
        assertEquals(15000L, alarm.interval)
        assertEquals(AutostartReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // Sending the PendingIntent broadcasts to AutostartReceiver; the idle() lets the receiver
        // run and start the service again.
        alarm.operation!!.send()
        idle()
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.7; longitude = 73.05; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // Robolectric does not run a service from startService, so the service is built directly;
        // startCommand passes flags 0 and start ID 1.
        Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        TestServer.idleUntil { ShadowLog.getLogsForTag("TrackingService").isNotEmpty() }
        // The last log line for the tag carries the HTTP status, the server's reply and the
        // coordinates of the fix set above.
        assertEquals("SaveTracking 200: Position saved 33.7,73.05", ShadowLog.getLogsForTag("TrackingService").last().msg)
        home.pause().stop().destroy()
    }
}
