/*
 * Drives the readings form, AddEditSiteDataActivity, and the Home rows that reopen it. Every
 * activity starts through start, which records its controller so tearDown can destroy them newest
 * first. openFreshForm puts site 101 in AppSession and opens the form with a check-in bundle. row,
 * type and takePhoto work on adapter positions, where the last three rows hold the prices, the
 * stock and the signed document. Each photo goes through a faked camera result, a real
 * CropImageActivity and an upload awaited with TestServer.idleUntil. readingRules checks the model
 * validations with no screen at all.
 */
package com.renbetix.smartpetrotracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ui.AlertOptionDialog
import com.lordenix.nkhelper.ui.SingleButtonAlert
import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.Prices
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.data.Stock
import com.renbetix.smartpetrotracker.data.Tanker
import com.renbetix.smartpetrotracker.views.FeedbackActivity
import com.renbetix.smartpetrotracker.views.adapters.AddReadingAdapter
import com.renbetix.smartpetrotracker.views.dataform.AddEditSiteDataActivity
import com.renbetix.smartpetrotracker.views.home.HomeActivity
import com.renbetix.smartpetrotracker.views.home.SiteListFragment
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.imageio.ImageIO

/** J17-J21: the readings form (AddEditSiteDataActivity with ViewAddReadingDataFragment). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h6000dp")
class ReadingsFormJobsTest {
    /**
     * A getter, so it always returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds controllers in start order. A test that ends an activity early removes its controller
     * here first, so tearDown does not destroy it a second time.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // Spinners pick their first entry on layout, with the selected view, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Each test starts from TestServer's initial data.
        TestServer.reset()
        // The photo buttons need the camera and storage permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        // The camera app is installed.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } })
        // Logs in at TestServer; the returned userData is stored below as JSON.
        val login = TestServer.logIn()
        // A stored session, as after J2, so that Home can open.
        SharedPreferencesHelper.getInstance().saveSecurityHeader(AppSession.getSessionInstance().authToken)
        SharedPreferencesHelper.getInstance().saveUserData(Gson().toJson(login.userData))
    }

    @After
    fun tearDown() {
        // Destroys the later activities, such as a feedback screen or a resumed form, before the
        // ones under them. runCatching keeps one failing teardown from skipping the rest.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Resets the system property so it does not carry over into other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun <T : Activity> start(controller: ActivityController<T>): T {
        opened.add(controller)
        return controller.setup().get()
    }

    /** The form as CheckInFragment opens it after an uploaded selfie at site 101. */
    private fun openFreshForm(): AddEditSiteDataActivity {
        // Set before the form is built, so the form works on site 101, the id the later checks
        // look up.
        AppSession.getSessionInstance().selectedSite = Site().apply { siteID = 101; siteNo = 5001; siteName = "North Gate Station" }
        // Carries what the check-in step hands over: the "selfie" route, the uploaded file's path
        // and the uploaded flag.
        val bundle = android.os.Bundle().apply {
            putString(BundleConstants.ROUTE, "selfie")
            putString(BundleConstants.FILE_PATH, "site_101/selfie.jpg")
            putBoolean(BundleConstants.IS_FILE_UPLOADED, true)
        }
        // The extras are nested under BundleConstants.BUNDLE instead of being put on the intent
        // directly.
        val intent = Intent(app, AddEditSiteDataActivity::class.java).putExtra(BundleConstants.BUNDLE, bundle)
        return start(Robolectric.buildActivity(AddEditSiteDataActivity::class.java, intent))
    }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * The adapter's backing list: the model the rows bind from and the place the checks read typed
     * and uploaded values.
     */
    private fun Activity.data() = (list().adapter as AddReadingAdapter).getData()

    /**
     * Only rows that are laid out have a ViewHolder, so the list scrolls to the position and the
     * looper runs until that row is bound.
     */
    private fun Activity.row(position: Int): View {
        list().scrollToPosition(position)
        TestServer.idleUntil { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun Activity.type(position: Int, vararg fields: Pair<Int, String>) =
            fields.forEach { (id, text) -> row(position).findViewById<EditText>(id).setText(text) }

    /**
     * The newest SingleButtonAlert; throws when none is attached.
     */
    private fun AddEditSiteDataActivity.alert() = supportFragmentManager.fragments.filterIsInstance<SingleButtonAlert>().last()
    private fun AddEditSiteDataActivity.alertText() = alert().view!!.findViewById<TextView>(R.id.tvAlert).text.toString()

    /** Taps a photo button and plays the camera app; the stand-in cropper runs; waits for the upload. */
    private fun Activity.takePhoto(position: Int, buttonId: Int, uploaded: () -> Boolean) {
        row(position).findViewById<View>(buttonId).performClick()
        // The camera start is recorded by the shadow; it is read here to get the intent the form
        // sent.
        val camera = shadowOf(this).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The form names the file the photo must be written to in EXTRA_OUTPUT.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The target file must still exist when the camera returns.
        assertFalse(output in shadowOf(contentResolver).deletedUris)
        // A 64 by 48 JPEG, all black, built with ImageIO so there are real image bytes to decode.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // Whoever opens the output Uri gets those bytes, as if the camera had written the photo
        // there.
        shadowOf(contentResolver).registerInputStreamSupplier(output) { ByteArrayInputStream(jpeg.toByteArray()) }
        // The result data is null because the photo is at EXTRA_OUTPUT and not in the result
        // intent.
        shadowOf(this).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The camera result makes the form start the cropper next.
        val crop = shadowOf(this).nextStartedActivityForResult
        // The cropper is only created. The result code and intent it has set by then are handed
        // back to the form.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).create().get()
        shadowOf(this).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The caller's predicate names the model field that is set when the upload completes.
        TestServer.idleUntil(done = uploaded)
    }

    /** J17: a tank, a dispenser, prices, stock and the signed document, each photo uploaded; J18: submit. */
    @Test
    fun j17j18_readingsWithPhotosThenSubmitCompletesTheSite() {
        val form = openFreshForm()
        form.apply {
            // Adding a tank and a dispenser inserts rows, so positions are counted after each add.
            row(0).findViewById<View>(R.id.iBtnAddRemoveTank).performClick()      // tank at 0
            row(2).findViewById<View>(R.id.iBtnAddRemoveDispenser).performClick() // dispenser at 2
            // n is taken after the inserts, so n - 3, n - 2 and n - 1 point at the prices, stock
            // and signed-document rows.
            val n = data().size
            type(0, R.id.edtTankCapacity to "1000", R.id.edtTankDip to "50", R.id.edtCurrentStock to "900",
                    R.id.edtStockReceivedToday to "4000")
            // Rebinding row 0 shows the typed stock was kept in the model, not only in the
            // EditText.
            list().adapter!!.notifyItemChanged(0)
            assertEquals("4000", row(0).findViewById<EditText>(R.id.edtStockReceivedToday).text.toString())
            type(2, R.id.edtVal1 to "12345", R.id.edtMeasurement to "20")
            type(n - 3, R.id.edtAgoPrice to "250", R.id.edtSuperPrice to "0", R.id.edtSuperPlusPrice to "0", R.id.edtVpowerPrice to "0")
            type(n - 2, R.id.edtAgoStock to "1200", R.id.edtSuperStock to "0", R.id.edtSuperPlusStock to "0", R.id.edtVpowerStock to "0")
            takePhoto(0, R.id.iBtnAddTank) { data()[0].tank!!.image != null }
            takePhoto(2, R.id.iBtnAddDispenser) { data()[2].dispenser!!.image != null }
            takePhoto(2, R.id.iBtnAddDispenserMeasurement) { data()[2].dispenser!!.measurementImage != null }
            takePhoto(n - 3, R.id.iBtnAgoPrice) { data()[n - 3].prices!!.agoImageUrl != null }
            takePhoto(n - 2, R.id.iBtnAgostock) { data()[n - 2].stock!!.agoStockImageUrl != null }
            takePhoto(n - 1, R.id.iBtnAddSignedDoc) { data()[n - 1].signedDocObject!!.signedImagePath != null }
        }
        // Read again from the form after the apply block; the row count is the same.
        val n = form.data().size
        // Each photo is shown with its full-screen button; no upload is left to retry.
        for ((position, shown, retry) in listOf(Triple(0, R.id.iBtnFullScreen, R.id.iBtnRetryUpload),
                Triple(2, R.id.iBtnFullScreenMeasurement, R.id.iBtnRetryUploadMeasurement),
                Triple(n - 2, R.id.iBtnAgostockFullScreen, R.id.iBtnAgostockRetryUpload),
                Triple(n - 1, R.id.iBtnFullScreenSignedDoc, R.id.iBtnRetryUploadSignedDoc))) {
            // A visible full-screen button with a hidden retry button means that photo is shown
            // and uploaded.
            assertEquals(View.VISIBLE, form.row(position).findViewById<View>(shown).visibility)
            assertEquals(View.GONE, form.row(position).findViewById<View>(retry).visibility)
        }

        // J18: submit -> feedback screen -> site/addsite.
        form.findViewById<Button>(R.id.btnSubmit).performClick()
        // Submit opens FeedbackActivity for a result instead of sending data at once.
        val toFeedback = shadowOf(form).nextStartedActivityForResult
        assertEquals(FeedbackActivity::class.java.name, toFeedback.intent.component!!.className)
        val feedback = start(Robolectric.buildActivity(FeedbackActivity::class.java, toFeedback.intent))
        val reasons = feedback.findViewById<RecyclerView>(R.id.rvFeedback)
        // Ticks the last feedback reason, so submitting the feedback has a reason selected.
        reasons.findViewHolderForAdapterPosition(reasons.adapter!!.itemCount - 1)!!.itemView
                .findViewById<View>(R.id.checkboxFeedback).performClick()
        feedback.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).resultCode)
        // The feedback result is handed to the form as the framework would deliver it, which
        // starts the upload of the visit.
        shadowOf(form).receiveResult(toFeedback.intent, Activity.RESULT_OK, shadowOf(feedback).resultIntent)
        val success = form.getString(R.string.data_added_success)
        // The success alert appears only after the server has answered.
        TestServer.idleUntil { form.alertText() == success }
        form.alert().view!!.findViewById<Button>(R.id.btnAlert).performClick()
        // Confirming the success alert finishes the form.
        assertTrue(form.isFinishing)
        assertTrue(AppSession.getSessionInstance().completedSites.any { it.siteID == 101 })
        // Asks TestServer directly, with the session's token, what it stored for user 1 and site
        // 101.
        val stored = URL(TestServer.start() + "api/site/GetLastVisitedSite?userID=1&siteID=101").openConnection()
                .apply { setRequestProperty("Authorization", AppSession.getSessionInstance().authToken) }.getInputStream().reader().readText()
        // The visit sits under "data" in the JSON reply.
        val visit = Gson().fromJson(JsonParser().parse(stored).asJsonObject["data"], AddSiteData::class.java)
        // The received stock typed into row 0 reached the server intact.
        assertEquals("4000", visit.tankers!![0].todayReceivedStock)
    }

    @Test
    fun j18_incompleteSubmitShowsTheMissingParts() {
        val form = openFreshForm()
        // Submits an empty form.
        form.findViewById<Button>(R.id.btnSubmit).performClick()
        // All missing parts come in one alert, so the test waits for one message and then checks
        // the others in the same text.
        TestServer.idleUntil { form.alertText().contains(form.getString(R.string.add_one_tanker_atleast)) }
        val text = form.alertText()
        assertTrue(text, text.contains(form.getString(R.string.add_one_dispenser_atleast)))
        assertTrue(text, text.contains(form.getString(R.string.add_signed_document)))
        // An incomplete form starts no other activity, so the feedback screen is never opened.
        assertEquals(null, shadowOf(form).nextStartedActivity)
    }

    private fun openHome(): HomeActivity {
        // Clears the session first, so the wait below is met only by Home's own fetch and not by
        // sites left from earlier.
        AppSession.getSessionInstance().clearData()
        val home = start(Robolectric.buildActivity(HomeActivity::class.java))
        TestServer.idleUntil { AppSession.getSessionInstance().inCompleteSites.isNotEmpty() }
        return home
    }

    /** Home's pending row of site 101. */
    private fun HomeActivity.row101(): View {
        // Takes the first SiteListFragment that is added and has a view.
        val fragment = supportFragmentManager.fragments.filterIsInstance<SiteListFragment>().first { it.isAdded && it.view != null }
        // The position of site 101 in that fragment's list, which is the row to return.
        val position = fragment.sitesList.indexOfFirst { it.siteID == 101 }
        return fragment.view!!.findViewById<RecyclerView>(R.id.recyclerView).let { list ->
            TestServer.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
            list.findViewHolderForAdapterPosition(position)!!.itemView
        }
    }

    /** J19; saved again elsewhere, the draft keeps the place where its readings were first recorded. */
    @Test
    fun j19_saveForLaterThenResumeFromHome() {
        // The form's location is awaited through cLat before anything is typed, so the draft
        // records where the readings were first taken.
        locateAt(33.70, 73.05)
        val form = openFreshForm()
        TestServer.idleUntil { form.cLat == 33.70 }
        form.row(0).findViewById<View>(R.id.iBtnAddRemoveTank).performClick()
        form.type(0, R.id.edtCurrentStock to "900")
        form.type(form.data().size - 3, R.id.edtAgoPrice to "250")
        // Save for later finishes the form.
        form.findViewById<Button>(R.id.btnSubmitLater).performClick()
        assertTrue(form.isFinishing)
        // Removed from opened and destroyed here, so tearDown does not touch it again.
        opened.removeAt(0).pause().stop().destroy()

        val home = openHome()
        // btnInProgress is shown on a site that has a saved draft.
        val button = home.row101().findViewById<Button>(R.id.btnInProgress)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // Opens the form from the very intent Home started, with whatever extras Home put in it.
        val resumed = start(Robolectric.buildActivity(AddEditSiteDataActivity::class.java, shadowOf(home).nextStartedActivity))
        assertEquals("900", resumed.row(0).findViewById<EditText>(R.id.edtCurrentStock).text.toString())
        assertEquals("250", resumed.row(resumed.data().size - 3).findViewById<EditText>(R.id.edtAgoPrice).text.toString())

        // Moves the device and resumes the form, so it picks up a new location before saving
        // again.
        locateAt(33.76, 73.12)
        opened.last().pause().resume()
        TestServer.idleUntil { resumed.cLat == 33.76 }
        resumed.findViewById<Button>(R.id.btnSubmitLater).performClick()
        // The draft is stored under the site id "101".
        val draft = Gson().fromJson(SharedPreferencesHelper.getInstance().getSiteData("101"), AddSiteData::class.java)
        // The draft keeps 33.70 while the current fix is 33.76. The tank row keeps the string
        // "33.7", the Double written without its trailing zero.
        assertEquals(33.70, draft.latitude!!, 0.0)
        assertEquals("33.7", draft.tankers!![0].latitude)
    }

    @Test
    fun j20_leavingTheFormKeepsTheSiteInProgress() {
        val form = openFreshForm()
        form.row(0).findViewById<View>(R.id.iBtnAddRemoveTank).performClick()
        form.type(0, R.id.edtCurrentStock to "900")
        // Destroyed without submitting or saving for later, as when the app is closed.
        opened.removeAt(0).pause().stop().destroy()   // the app is left (and later started again)

        val home = openHome()
        // Home still marks the site as in progress after the form was closed this way.
        assertEquals(View.VISIBLE, home.row101().findViewById<Button>(R.id.btnInProgress).visibility)
    }

    @Test
    fun j21_backAsksBeforeLeaving() {
        val form = openFreshForm()
        // Back only asks first.
        form.onBackPressed()
        TestServer.idleUntil { form.supportFragmentManager.fragments.any { it is AlertOptionDialog } }
        val dialog = form.supportFragmentManager.fragments.filterIsInstance<AlertOptionDialog>().single()
        assertEquals(form.getString(R.string.are_you_sure_to_leave_screen),
                dialog.view!!.findViewById<TextView>(R.id.tvAlert).text.toString())
        // Nothing is closed until the user confirms.
        assertFalse(form.isFinishing)
        // Confirming the dialog finishes the form.
        dialog.view!!.findViewById<Button>(R.id.btnOk).performClick()
        assertTrue(form.isFinishing)
    }

    /** J17 offline: the photo is kept with a retry button, which uploads it once back online. */
    @Test
    fun j17_photoTakenOfflineIsUploadedByRetry() {
        val form = openFreshForm()
        val n = form.data().size
        // The current network info is kept so it can be restored after the offline part.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Offline, the upload does not happen; the test waits for the no-internet toast instead.
        form.takePhoto(n - 3, R.id.iBtnAgoPrice) { ShadowToast.getTextOfLatestToast() == form.getString(R.string.no_internet) }
        // The photo is kept with its retry button.
        val retry = form.row(n - 3).findViewById<View>(R.id.iBtnAgoPriceRetryUpload)
        assertEquals(View.VISIBLE, retry.visibility)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        // Once the network is back, retry uploads the same photo without taking it again.
        retry.performClick()
        TestServer.idleUntil { form.data()[n - 3].prices!!.agoImageUrl != null }
        assertEquals(View.GONE, form.row(n - 3).findViewById<View>(R.id.iBtnAgoPriceRetryUpload).visibility)
        assertEquals(View.VISIBLE, form.row(n - 3).findViewById<View>(R.id.iBtnAgoPriceFullScreen).visibility)
    }

    /** The checks the form's submit rests on: tank capacity limit, missing and unsent photos, "0" needs no photo. */
    @Test
    fun readingRules() {
        val c = app
        // A reading of 1101 against a capacity of 1000, with a local photo path but no uploaded
        // image.
        val tank = Tanker().apply { tankNo = "1"; tankDipValue = "5"; tankCapacity = "1000"; value = "1101"; imageUri = "/p.jpg" }
        val tankMsg = tank.validations(0, c)
        // The message states the limit as the capacity plus OVER_TANK_CAPACITY_LIMIT. 1101 fails
        // here and 1100 passes below.
        assertTrue(tankMsg, tankMsg.contains("greater than ${1000.0 + AppConstants.OVER_TANK_CAPACITY_LIMIT}"))
        // A photo that exists locally (imageUri) but has no uploaded image asks for a retry of the
        // upload.
        assertTrue(tankMsg, tankMsg.contains(c.getString(R.string.retry_uploading_tanker_image)))
        // Setting image marks the upload as done; with a reading of 1100 no message remains.
        tank.value = "1100"; tank.image = "site_101/p.jpg"
        // An empty string means the tank is valid.
        assertEquals("", tank.validations(0, c))
        val dispenser = Dispenser().apply { tankNumber = "1"; value = "1"; measurement = "1"; imageUri = "/d.jpg"; image = "x" }
        // The dispenser has its reading photo but no measurement photo, so its message ends with
        // the measurement-image request.
        assertTrue(dispenser.validations(1, c).endsWith(c.getString(R.string.add_dispenser_measurement_image)))
        val prices = Prices().apply { agoPrice = "0"; superPrice = "0"; superPlusPrice = "0"; vPowerPrice = "0.0" }
        // "0.0" is not treated like "0", so only the vpower price still asks for a photo.
        assertEquals(c.getString(R.string.add_x_price_image, c.getString(R.string.vpower)), prices.validations(c))
        val stock = Stock().apply { agoStock = "0"; superStock = "0"; superPlusStock = "0"; vPowerStock = "0" }
        // Stock of "0" for every fuel needs no photo, so the validation message is empty.
        assertEquals("", stock.validations(c))
    }
}
