/*
 * Drives the check-in screens end to end under Robolectric against TestServer. setUp logs in,
 * grants the needed permissions, simulates a GPS fix and selects site 101. Each test then opens
 * CheckInActivity and clicks through it. Activities started for a result are built by hand from
 * the next started intent, played, and their result fed back to the caller by runForResult.
 * Asynchronous uploads and server replies are awaited with TestServer.idleUntil. Server state is
 * read back through NetworkController and EventBus, and private fragment fields are read by
 * reflection.
 */
package com.renbetix.smartpetrotracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ui.FullScreenImageDialog
import com.lordenix.nkhelper.ui.SingleButtonAlert
import com.google.gson.Gson
import com.renbetix.smartpetrotracker.data.AddSiteInfo
import com.renbetix.smartpetrotracker.data.GetUserSites
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.network.NetworkController
import com.renbetix.smartpetrotracker.views.CameraViewActivity
import com.renbetix.smartpetrotracker.views.CheckInActivity
import com.renbetix.smartpetrotracker.views.CheckInFragment
import com.renbetix.smartpetrotracker.views.FeedbackActivity
import com.renbetix.smartpetrotracker.views.SiteComponentsInfoActivity
import com.renbetix.smartpetrotracker.views.SiteComponentsInfoFragment
import com.renbetix.smartpetrotracker.views.adapters.FeedbackAttachmentsListAdapter
import com.renbetix.smartpetrotracker.views.dataform.AddEditSiteDataActivity
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import javax.imageio.ImageIO

/** J14-J16, J22: selfie, site components, site rejected, feedback photos, as the check-in screens join them. */
@RunWith(RobolectricTestRunner::class)
class CheckInJobsTest {
    /**
     * A getter, so each use returns the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by onSites; null means the server's reply has not arrived yet.
     */
    private var sites: List<Site>? = null

    /**
     * Receives events only while serverSites has the test registered on the bus.
     */
    @Subscribe
    fun onSites(event: ListDataEvent<Any>) {
        @Suppress("UNCHECKED_CAST")
        sites = event.data as List<Site>
    }

    @Before
    fun setUp() {
        // Must run before serverSites at the end of setUp, which asks the server for the user's
        // sites.
        TestServer.reset()
        TestServer.logIn()
        // Granted up front so the camera, location and storage paths run without permission
        // prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The fix that the selfie test later expects as latitude "33.7001".
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.7001; longitude = 73.0500 })
        // As SiteInfoActivity does before it launches CheckInActivity.
        AppSession.getSessionInstance().selectedSite = serverSites().first { it.siteID == 101 }
    }

    private fun openCheckIn() = Robolectric.buildActivity(CheckInActivity::class.java).setup()

    /**
     * Turns the event-based site request into a call that returns the list. It clears, registers,
     * requests, waits for the event, then unregisters.
     */
    private fun serverSites(): List<Site> {
        // Reset so the wait cannot pass on an earlier reply.
        sites = null
        EventBus.getDefault().register(this)
        NetworkController.getControllerInstance().getSitesByUser(GetUserSites().apply { userId = 1 })
        TestServer.idleUntil { sites != null }
        EventBus.getDefault().unregister(this)
        return sites!!
    }

    /**
     * getDeclaredField sees only fields of the exact runtime class, not its superclasses, and
     * throws when the name is absent.
     */
    private fun <T : Any> Any.field(name: String): T? {
        @Suppress("UNCHECKED_CAST")
        return javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T?
    }

    /**
     * performClick returns true only when a click listener ran, so a view with no handler fails
     * here.
     */
    private fun Activity.click(id: Int) {
        assertTrue(findViewById<View>(id).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The most recently added alert, or null when none is showing.
     */
    private fun alert(activity: FragmentActivity) =
            activity.supportFragmentManager.fragments.filterIsInstance<SingleButtonAlert>().lastOrNull()

    private fun alertText(activity: FragmentActivity) = alert(activity)?.view?.findViewById<TextView>(R.id.tvAlert)?.text?.toString()

    /** Runs the screen the caller started for a result and hands its result back to the caller. */
    private fun <A : Activity> runForResult(caller: Activity, type: Class<A>, play: (A) -> Unit = {}) {
        // nextStartedActivity removes the intent from the queue, so successive calls take started
        // screens in order.
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(type, intent).setup()
        play(screen.get())
        // play must leave the screen finishing, otherwise it has set no final result.
        assertTrue(screen.get().isFinishing)
        // Delivers the screen's result code and data to the caller's onActivityResult, matched by
        // the original intent.
        shadowOf(caller).receiveResult(intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
        screen.pause().stop().destroy()
    }

    /** The camera app, another program: it writes a picture to EXTRA_OUTPUT and returns OK; then the crop screen runs. */
    private fun takePictureWithCameraApp(caller: Activity) {
        // No camera app runs; the test takes its part by answering the capture intent itself.
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        // A 64×48 bitmap compressed as JPEG at quality 90.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Reading EXTRA_OUTPUT through the content resolver now yields this JPEG, as if the camera
        // had written it.
        shadowOf(app.contentResolver).registerInputStream(intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!, ByteArrayInputStream(jpeg.toByteArray()))
        // Null data means the caller must read the picture from the Uri it passed, not from the
        // result.
        shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, null)
        // After the camera result the caller is expected to start the crop screen next.
        runForResult(caller, CropImageActivity::class.java)
    }

    /**
     * Registers a handler for ACTION_IMAGE_CAPTURE so the intent resolves to an activity.
     */
    private fun installCameraApp() = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "com.example.camera.Capture" } })

    /** J14 steps: add photo → CameraViewActivity (capture, done) → crop → upload; returns the uploaded path. */
    private fun takeSelfie(checkIn: CheckInActivity, uploaded: Boolean = true, captured: (CameraViewActivity) -> Unit = {}): String? {
        checkIn.click(R.id.imvCheckInAdd)
        runForResult(checkIn, CameraViewActivity::class.java) {
            it.click(R.id.iBtnCapture)
            // Capture finishes asynchronously; Done is pressed only once the captured view is
            // showing.
            TestServer.idleUntil { it.findViewById<View>(R.id.viewImageCaptured).visibility == View.VISIBLE }
            it.click(R.id.iBtnDone)
            // Runs while the camera screen still exists, before its result goes back.
            captured(it)
        }
        runForResult(checkIn, CropImageActivity::class.java)
        // single fails if the fragment is missing or present more than once.
        val fragment = checkIn.supportFragmentManager.fragments.single { it is CheckInFragment }
        // With uploaded false nothing is awaited, and the current value, possibly null, is
        // returned.
        if (uploaded) TestServer.idleUntil { fragment.field<String>("pathUploadedUrl") != null }
        return fragment.field<String>("pathUploadedUrl")
    }

    private fun SiteComponentsInfoActivity.fillCountsAndTakePhoto() {
        // Nine counts. The nozzle counts 3+4+2+1 give the 10 nozzles and the 4 dispensers that the
        // offline test reads back.
        mapOf(R.id.edtDispenserCount to "4", R.id.edtDieselTankCount to "2", R.id.edtSuperTankCount to "2",
                R.id.edtVpowerTankCount to "1", R.id.edtSuperPlusCount to "1", R.id.edtDieselNozzleCount to "3",
                R.id.edtSuperNozzleCount to "4", R.id.edtVpowerNozzleCount to "2", R.id.edtSuperPlusNozzleCount to "1")
                .forEach { (id, count) -> findViewById<EditText>(id).setText(count) }
        // Needed before the picture button is clicked, so the capture intent resolves.
        installCameraApp()
        click(R.id.imvSitePictureAdd)
        takePictureWithCameraApp(this)
    }

    private fun pressAlertButton(activity: FragmentActivity) {
        assertTrue(alert(activity)!!.view!!.findViewById<View>(R.id.btnAlert).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The readings form must receive the selfie path and an uploaded flag, and the check-in screen
     * must have finished itself.
     */
    private fun assertReadingsFormOpensWith(checkIn: CheckInActivity, selfie: String?) {
        val form = shadowOf(checkIn).nextStartedActivity
        assertEquals(AddEditSiteDataActivity::class.java.name, form.component!!.className)
        assertEquals(selfie, form.getBundleExtra(BundleConstants.BUNDLE)!!.getString(BundleConstants.FILE_PATH))
        assertTrue(form.getBundleExtra(BundleConstants.BUNDLE)!!.getBoolean(BundleConstants.IS_FILE_UPLOADED))
        assertTrue(checkIn.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun j14SelfieIsTakenCroppedUploadedAndShown() {
        val controller = openCheckIn()
        val checkIn = controller.get()
        // Checking in before any selfie must show the selfie-first alert.
        checkIn.click(R.id.btnCheckIn)
        assertEquals(checkIn.getString(R.string.add_your_selfie_first_to_continue), alertText(checkIn))
        // Dismissed so later lookups find only newer alerts.
        alert(checkIn)!!.dismiss()

        // An evening hour on the device's clock, which the stored selfie time keeps.
        val zone = TimeZone.getDefault()
        // The offset moves the local hour to 20. For example, UTC hour 15 gives (20−15+24)%24 = 5,
        // so GMT+5 and 20:00 local; UTC hour 20 gives GMT+0.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (20 - utcHour + 24) % 24))
        // finally restores the default zone even when an assertion fails, so later tests keep the
        // original zone.
        val path = try {
            takeSelfie(checkIn) { camera ->
                // The stand-in camera reports no rotation, so the picture keeps the upright preview's shape.
                val preview = camera.findViewById<View>(R.id.camera_view)
                val picture = ImageIO.read(File(camera.imageUri!!.path!!))
                // The saved picture must have the preview's width and height, not swapped.
                assertEquals(listOf(preview.width, preview.height), listOf(picture.width, picture.height))
            }!!.also {
                // SimpleDateFormat uses the zone set above. Characters 11 and 12 of the stored
                // selfie time must match the device's local hour, not the UTC hour.
                assertEquals(SimpleDateFormat("HH").format(Date()), SharedPreferencesHelper.getInstance().selfieDateTime!!.substring(11, 13))
            }
        } finally {
            TimeZone.setDefault(zone)
        }
        // The prefix carries the selected site's id 101.
        assertTrue(path, path.startsWith("site_101/") && path.endsWith("selfie.jpg"))
        assertEquals(View.VISIBLE, checkIn.findViewById<View>(R.id.imvFullScreen).visibility)
        assertEquals(View.GONE, checkIn.findViewById<View>(R.id.imvRetryUpload).visibility)
        // Matches the fix simulated in setUp.
        assertEquals("33.7001", SharedPreferencesHelper.getInstance().selfieLatitude)

        checkIn.click(R.id.imvFullScreen)
        assertTrue(checkIn.supportFragmentManager.fragments.any { it is FullScreenImageDialog })
        // Tears the screen down so it does not outlive the test.
        controller.pause().stop().destroy()
    }

    /** A retaken selfie whose upload fails, at the server or in transport, leaves no progress up and offers the retry. */
    @Test
    fun selfieUploadErrorOffersRetry() {
        val controller = openCheckIn()
        val checkIn = controller.get()
        takeSelfie(checkIn)
        // Replaces the session token before the second selfie; the asserts that follow expect its
        // upload to fail with "File upload error".
        AppSession.getSessionInstance().authToken = "Bearer expired"
        takeSelfie(checkIn, uploaded = false)
        TestServer.idleUntil { ShadowToast.getTextOfLatestToast() == "File upload error" }
        // The earlier selfie's upload no longer stands for the one on screen.
        assertNull(checkIn.supportFragmentManager.fragments.single { it is CheckInFragment }.field<String>("pathUploadedUrl"))
        assertEquals(View.VISIBLE, checkIn.findViewById<View>(R.id.imvRetryUpload).visibility)

        // Stopping the server turns the retry into a transport failure, not a server error.
        TestServer.stop()
        checkIn.click(R.id.imvRetryUpload)
        // The retry's progress dialog; it must close and the retry button stay visible.
        val progress = ShadowDialog.getLatestDialog()
        TestServer.idleUntil { !progress.isShowing }
        assertEquals(View.VISIBLE, checkIn.findViewById<View>(R.id.imvRetryUpload).visibility)

        // With a fresh login the retry succeeds, and the retry button is hidden again.
        TestServer.logIn()
        checkIn.click(R.id.imvRetryUpload)
        TestServer.idleUntil { checkIn.findViewById<View>(R.id.imvRetryUpload).visibility == View.GONE }
        controller.pause().stop().destroy()
    }

    @Test
    fun j15SiteComponentsAreSavedThenTheReadingsFormOpens() {
        val controller = openCheckIn()
        val checkIn = controller.get()
        val selfie = takeSelfie(checkIn)
        checkIn.click(R.id.btnCheckIn)
        runForResult(checkIn, SiteComponentsInfoActivity::class.java) { info ->
            info.click(R.id.btnSubmit)
            assertTrue(alertText(info)!!.startsWith(info.getString(R.string.capture_site_view_pic)))
            info.fillCountsAndTakePhoto()
            val fragment = info.supportFragmentManager.fragments.single { it is SiteComponentsInfoFragment }
            // Submit again only after the site picture's upload has set its path.
            TestServer.idleUntil { fragment.field<String>("uploadedImagePath") != null }
            info.click(R.id.btnSubmit)
            // Pressing the success alert's button finishes the screen, which runForResult asserts.
            TestServer.idleUntil { alertText(info) == info.getString(R.string.data_added_success) }
            pressAlertButton(info)
        }
        assertReadingsFormOpensWith(checkIn, selfie)
        controller.pause().stop().destroy()
    }

    @Test
    fun j15WithoutNetworkSiteComponentsAreKeptOnTheDevice() {
        val controller = openCheckIn()
        val checkIn = controller.get()
        val selfie = takeSelfie(checkIn)
        checkIn.click(R.id.btnCheckIn)
        runForResult(checkIn, SiteComponentsInfoActivity::class.java) { info ->
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            info.fillCountsAndTakePhoto()
            assertEquals(info.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
            assertEquals(View.VISIBLE, info.findViewById<View>(R.id.imvRetryUpload).visibility)
            info.click(R.id.btnSubmit)
        }
        // Offline, the components are stored as JSON under the site's key. They have no uploaded
        // image but do have a local image file.
        val kept = Gson().fromJson(SharedPreferencesHelper.getInstance().getStringData("site_101"), AddSiteInfo::class.java)
        assertEquals(10, kept.noOfNozzle)
        assertEquals(4, kept.noOfDispensers)
        assertNull(kept.image)
        assertTrue(File(kept.localImageUri!!).isFile)
        assertReadingsFormOpensWith(checkIn, selfie)
        controller.pause().stop().destroy()
    }

    @Test
    fun j16SiteReportedRejectedShowsAsRejected() {
        val controller = openCheckIn()
        val checkIn = controller.get()
        takeSelfie(checkIn)
        // Reporting the site opens the feedback screen.
        checkIn.click(R.id.btnSubmitReport)
        runForResult(checkIn, FeedbackActivity::class.java) { feedback ->
            feedback.click(R.id.btnSubmit)
            assertEquals(feedback.getString(R.string.selected_at_least_one_reason), ShadowToast.getTextOfLatestToast())
            val row = feedback.findViewById<RecyclerView>(R.id.rvFeedback).getChildAt(0)
            assertEquals("Site closed", row.findViewById<TextView>(R.id.checkboxFeedback).text.toString())
            row.findViewById<View>(R.id.checkboxFeedback).performClick()
            feedback.findViewById<EditText>(R.id.edtRemarks).setText("Closed for repairs")
            feedback.click(R.id.btnSubmit)
        }
        // The success alert appears on the check-in screen after the feedback result comes back.
        TestServer.idleUntil { alertText(checkIn) == checkIn.getString(R.string.reported_successfully) }
        pressAlertButton(checkIn)
        assertTrue(checkIn.isFinishing)
        // The locally selected site is marked rejected. The server's list, fetched again below,
        // must show the same status and the typed remarks.
        assertEquals(AppConstants.REJECTED_BY_AGENT, AppSession.getSessionInstance().selectedSite!!.statusID)
        val site = serverSites().first { it.siteID == 101 }
        assertEquals(AppConstants.REJECTED_BY_AGENT, site.statusID)
        assertEquals("Closed for repairs", site.agentRemarks)
        controller.pause().stop().destroy()
    }

    @Test
    fun j22FeedbackItemPhotoIsUploadedAndShownFullScreen() {
        val controller = openCheckIn()
        val checkIn = controller.get()
        takeSelfie(checkIn)
        installCameraApp()
        checkIn.click(R.id.btnSubmitReport)
        // Built directly rather than with runForResult, because this screen is never finished and
        // no result goes back.
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(checkIn).nextStartedActivity).setup()
        val feedback = screen.get()
        val rows = feedback.findViewById<RecyclerView>(R.id.rvFeedback)
        // Checking the second row's box lets it take an attachment; one feedback item results.
        rows.getChildAt(1).findViewById<View>(R.id.checkboxFeedback).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        rows.getChildAt(1).findViewById<View>(R.id.iBtnAddFeedback).performClick()
        takePictureWithCameraApp(feedback)
        val item = (rows.adapter as FeedbackAttachmentsListAdapter).feedback.single()
        // The item's image is set only once its upload has finished.
        TestServer.idleUntil { item.image != null }
        assertTrue(item.image!!, item.image!!.startsWith("site_101/"))
        assertTrue(File(item.localImageUri!!).isFile)
        assertEquals(View.GONE, rows.getChildAt(1).findViewById<View>(R.id.iBtnRetryUploadFeedback).visibility)

        rows.getChildAt(1).findViewById<View>(R.id.iBtnFullScreenFeedback).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = feedback.supportFragmentManager.fragments.filterIsInstance<FullScreenImageDialog>().single()
        // The full-screen image loads asynchronously, so wait until the view has a drawable.
        TestServer.idleUntil { dialog.view!!.findViewById<ImageView>(R.id.imvImage).drawable != null }
        dialog.dismiss()

        // A retaken photo whose upload fails no longer counts as uploaded.
        AppSession.getSessionInstance().authToken = "Bearer expired"
        // A retaken photo whose upload fails must clear the image set by the earlier upload.
        rows.getChildAt(1).findViewById<View>(R.id.iBtnAddFeedback).performClick()
        takePictureWithCameraApp(feedback)
        TestServer.idleUntil { ShadowToast.getTextOfLatestToast() == "File upload error" }
        assertNull(item.image)
        // Both screens are torn down, the feedback screen first.
        screen.pause().stop().destroy()
        controller.pause().stop().destroy()
    }
}
