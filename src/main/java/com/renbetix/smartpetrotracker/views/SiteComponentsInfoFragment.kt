/*
 * Collects the dispenser, tank and nozzle counts for the session's selected site along with one
 * camera photo, uploads the photo, and then submits the counts. onViewCreated wires the click
 * listeners and fixes the local sub-directory. fileLoadingProcess receives a picked image, scales
 * and saves it, previews it and starts uploadFile, whose callbacks set or clear uploadedImagePath.
 * The submit button runs validateData, builds an AddSiteInfo and calls submitData, which either
 * sends it through NetworkController or stores it as JSON and closes. Server replies arrive in
 * onEvent, whose alert ids 100 and 111 decide in onAlertDismissListener how the screen closes.
 */
package com.renbetix.smartpetrotracker.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.TextInputEditText
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.FileAttachmentFragment
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.SharedPreferencesHelper
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.Utils
import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.AddSiteInfo
import com.renbetix.smartpetrotracker.data.ProgressRequestBody
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.network.NetworkController
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ImageUtility
import com.lordenix.nkhelper.ui.DialogImagePickerFragment
import com.lordenix.nkhelper.ui.FullScreenImageDialog
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.google.gson.Gson

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.greenrobot.eventbus.Subscribe

class SiteComponentsInfoFragment : FileAttachmentFragment() {

    private var siteInfoData: AddSiteInfo? = null
    private var addSiteData: AddSiteData? = null
    private var uploadedImagePath: String? = null

    private var selfiePathUrl: String? = null
    private var isSelfieUploaded: Boolean? = null
    /**
     * Set once in onViewCreated and used by fileLoadingProcess as the folder under the app
     * directory where the scaled photo is saved.
     */
    private var subDirName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_site_dispenser_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listeners look views up with requireView(), so they can only be registered once the
        // view exists, which is why this runs here and not in onCreate.
        registerOnClickListeners()

        // Uses siteNo when it is non-null and otherwise falls back to siteID, both as strings; for
        // example, a null siteNo with siteID 42 passes "42" to getSubDirectoryName. The !! calls
        // throw if the session has no selected site.
        subDirName = Utils.getSubDirectoryName(if (AppSession.getSessionInstance().selectedSite!!.siteNo != null)
            "${AppSession.getSessionInstance().selectedSite!!.siteNo}" else "${AppSession.getSessionInstance().selectedSite!!.siteID}")

    }


    fun registerOnClickListeners() {

        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            if (validateData()) {
                val info = AddSiteInfo()

                // Each count is parsed with toInt(); validateData has already made sure none of
                // these fields is empty before this block runs.
                info.noOfDispensers = requireView().findViewById<TextInputEditText>(R.id.edtDispenserCount).text.toString()
                        .toInt()
                info.noOfAgoTanks = requireView().findViewById<TextInputEditText>(R.id.edtDieselTankCount).text.toString()
                        .toInt()
                info.noOfSuperTanks = requireView().findViewById<TextInputEditText>(R.id.edtSuperTankCount).text.toString()
                        .toInt()
                info.noOfVpowerTanks = requireView().findViewById<TextInputEditText>(R.id.edtVpowerTankCount).text.toString()
                        .toInt()
                info.agoNozzleCount = requireView().findViewById<TextInputEditText>(R.id.edtDieselNozzleCount).text.toString()
                        .toInt()
                info.superNozzleCount = requireView().findViewById<TextInputEditText>(R.id.edtSuperNozzleCount).text.toString()
                        .toInt()
                info.vPowerNozzleCount = requireView().findViewById<TextInputEditText>(R.id.edtVpowerNozzleCount).text.toString()
                        .toInt()
                info.superPlusNozzleCount = requireView().findViewById<TextInputEditText>(R.id.edtSuperPlusNozzleCount).text.toString()
                        .toInt()

                info.noOfSuperPlusTanks = requireView().findViewById<TextInputEditText>(R.id.edtSuperPlusCount).text.toString()
                        .toInt()

                // The nozzle total is the sum of the four per-fuel nozzle counts only; for
                // example, 3 diesel, 4 super, 2 V-Power and 1 super-plus gives 10. Tank and
                // dispenser counts are not part of it.
                info.noOfNozzle = info.vPowerNozzleCount + info.superNozzleCount + info.agoNozzleCount + info.superPlusNozzleCount

                // Throws if the session has no selected site or the site has no siteID.
                info.siteID = (AppSession.getSessionInstance().selectedSite?.siteID)!!
                info.image = uploadedImagePath
                // This is the path of the scaled copy saved by fileLoadingProcess, not of the
                // original capture.
                info.localImageUri = selectedMediaUri!!.path
                info.CreatedDate = SharedPreferencesHelper.getInstance().selfieDateTime
                info.latitude = SharedPreferencesHelper.getInstance().selfieLatitude!!.toDouble()
                info.longitude = SharedPreferencesHelper.getInstance().selfieLongitude!!.toDouble()

                submitData(info)
            }
        }


        requireView().findViewById<ImageView>(R.id.imvSitePictureAdd).setOnClickListener {
            // Marks the camera as the media source first; the camera intent is only built and
            // started when checkPermissions() returns true, so a denied permission leaves this
            // click without effect.
            selectedMediaOption = DialogImagePickerFragment.SRC_CAMERA
            if (checkPermissions()) {
                setCameraIntent()
                startMediaActivity()
            }
        }

        requireView().findViewById<ImageView>(R.id.imvFullScreen).setOnClickListener {
            val dialog = FullScreenImageDialog.newInstance(context!!, selectedMediaUri, false)
            dialog.show(activity!!.supportFragmentManager, null)

        }

        requireView().findViewById<ImageView>(R.id.imvRetryUpload).setOnClickListener {
            // Retries the upload of whatever selectedMediaUri currently points at, without
            // capturing a new photo.
            uploadFile(false)
        }
    }

    /**
     * The "hh" pattern is a 12-hour clock with no AM/PM marker, so 13:05:09 and 01:05:09 both
     * format as "01:05:09". The format uses the device's default locale and time zone.
     */
    fun currentDateTime(): String {

        val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
        val date = Date()
        println(" C DATE is  " + sdf.format(date))

        return sdf.format(date);
    }

    /**
     * Gathers every problem into a single newline-separated message, marks each empty field with
     * an error, and returns true only when nothing was found. For example, with a photo uploaded
     * and only the V-Power tank and diesel nozzle fields empty, the message is "Enter <V-Power
     * tank label>\nEnter <diesel nozzle label>".
     */
    fun validateData(): Boolean {
        var vPowerTanks: String = requireView().findViewById<TextInputEditText>(R.id.edtVpowerTankCount).text.toString()
        var superTanks: String = requireView().findViewById<TextInputEditText>(R.id.edtSuperTankCount).text.toString()
        var dieselTanks: String = requireView().findViewById<TextInputEditText>(R.id.edtDieselTankCount).text.toString()

        var vPowerNozzle: String = requireView().findViewById<TextInputEditText>(R.id.edtVpowerNozzleCount).text.toString()
        var superNozzle: String = requireView().findViewById<TextInputEditText>(R.id.edtSuperNozzleCount).text.toString()
        var dieselNozzle: String = requireView().findViewById<TextInputEditText>(R.id.edtDieselNozzleCount).text.toString()
        var dispenserCount: String = requireView().findViewById<TextInputEditText>(R.id.edtDispenserCount).text.toString()
        var superPlusTanks: String = requireView().findViewById<TextInputEditText>(R.id.edtSuperPlusCount).text.toString()
        var superPlusNozzle: String = requireView().findViewById<TextInputEditText>(R.id.edtSuperPlusNozzleCount).text.toString()

        var errorMsg = ""

        when {
            // Only the first matching photo condition is reported. A missing image wins over a
            // missing upload.
            imageUri == null -> errorMsg = getString(R.string.capture_site_view_pic)
            uploadedImagePath == null -> {
                // When offline, a photo that has not been uploaded does not block submission. The
                // message stays empty, so the data can still be saved locally by submitData.
                errorMsg = if (NetworkConnection.isConnected(context!!))
                    getString(R.string.retry_uploading_image)
                else
                    ""

            }
        }

        if (vPowerTanks.isEmpty()) {
            var inputDataType = getString(R.string.vpower_tank_count)
            // Adds a line break only when earlier problems are already in the message, so the text
            // never starts with an empty line.
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtVpowerTankCount).error = inputDataType
        }

        if (superTanks.isEmpty()) {
            var inputDataType = getString(R.string.super_tank_count)
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtSuperTankCount).error = inputDataType

        }

        if (dieselTanks.isEmpty()) {
            var inputDataType = getString(R.string.diesel_tank_count)
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtDieselTankCount).error = inputDataType

        }

        if (vPowerNozzle.isEmpty()) {
            var inputDataType = getString(R.string.vpower_nozzle_count)
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtVpowerNozzleCount).error = inputDataType

        }
        if (superNozzle.isEmpty()) {
            var inputDataType = getString(R.string.super_nozzle_count)
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtSuperNozzleCount).error = inputDataType

        }
        if (dieselNozzle.isEmpty()) {
            var inputDataType = getString(R.string.diesel_nozzle_count)
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtDieselNozzleCount).error = inputDataType

        }
        if (dispenserCount.isEmpty()) {
            var inputDataType = getString(R.string.dispenser_count)
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtDispenserCount).error = inputDataType

        }
        if (superPlusTanks.isEmpty()) {
            val inputDataType = getString(R.string.super_plus_tank_count)
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtSuperPlusCount).error = inputDataType

        }
        if (superPlusNozzle.isEmpty()) {
            val inputDataType = getString(R.string.site_super_plus_nozzle_count)
            errorMsg += if (errorMsg.isNotEmpty()) "\n" else ""
            errorMsg += "${getString(R.string.enter)} " + inputDataType
            requireView().findViewById<TextInputEditText>(R.id.edtSuperPlusNozzleCount).error = inputDataType
        }


        if (errorMsg.isNotEmpty()) {
            val btnTxt = getString(R.string.ok)
            // Uses alert id -1, which onAlertDismissListener does not act on, so dismissing the
            // alert only returns the user to the form.
            showAlertDialog(-1, errorMsg, btnTxt)
        }
        return errorMsg.isEmpty()
    }

    /**
     * getBitmap can throw IOException, which is declared here.
     */
    @Throws(IOException::class)
    override fun fileLoadingProcess(resultUri: Uri) {

        // The incoming Uri is kept first because the decode and the delete below both read it.
        selectedMediaUri = resultUri

        // The bitmap is decoded before the file behind the Uri is deleted. A null bitmap leaves
        // the preview and upload untouched.
        val selectedImage: Bitmap? = MediaStore.Images.Media.getBitmap(activity!!.getContentResolver(), selectedMediaUri);
        if (selectedImage != null) {

            ImageUtility.deleteFile(context!!, selectedMediaUri)

            val scaledBitmap = ImageUtility.scaleBitmap(selectedImage)
            // Saves under a fixed file name, so every new capture overwrites the previous one, and
            // selectedMediaUri now points at the saved scaled copy.
            selectedMediaUri = ImageUtility.saveImageToSubDirectory(context!!, scaledBitmap, "image_site_view.jpg", AppConstants.APP_DIR_NAME, subDirName);

            requireView().findViewById<ImageView>(R.id.imvFullScreen).visibility = View.VISIBLE
            // A fresh signature keeps Glide from showing a cached copy of the overwritten file
            val requestOptions = RequestOptions()
            requestOptions.signature(ObjectKey(System.currentTimeMillis()))

            Glide.with(context!!).load(selectedMediaUri).apply(requestOptions).into(requireView().findViewById<ImageView>(R.id.imvSiteView))

            // Each newly loaded photo starts an upload right away, so uploadedImagePath follows
            // the latest capture.
            uploadFile(false)
        }
    }


    private fun uploadFile(isSelfieImage: Boolean) {
        if (NetworkConnection.isConnected(context!!)) {
            showProgressDialog(R.string.please_wait)

            // Builds the File from the Uri's path, so selectedMediaUri must be a file-backed Uri
            // such as the one saved by fileLoadingProcess.
            val file = File(selectedMediaUri!!.path)
            // The upload key "site_<siteID>" also serves as the prefix of the server path built in
            // onFinish.
            NetworkController.getControllerInstance().uploadFile("site_${AppSession.getSessionInstance().selectedSite!!.siteID}", file, object : ProgressRequestBody.UploadCallbacks {

                // Progress is ignored. The please-wait dialog stays up until onError or onFinish
                // dismisses it.
                override fun onProgressUpdate(percentage: Int) {
                }

                override fun onError(errorMsg: String) {
                    dismissProgress()
                    showAlertDialog(-1, getString(R.string.image_uploading_failed), getString(R.string.ok))
                    requireView().findViewById<ImageView>(R.id.imvRetryUpload).visibility = View.VISIBLE
                    // Clearing the path makes validateData ask for a retry while the device is
                    // online.
                    uploadedImagePath = null

                }

                override fun onFinish(filePath: String) {

                    // For example, siteID 42 and a returned filePath "a.jpg" give "site_42/a.jpg".
                    val serverImagePath = "site_${AppSession.getSessionInstance().selectedSite!!.siteID}/$filePath"

                    dismissProgress()
                    requireView().findViewById<ImageView>(R.id.imvRetryUpload).visibility = View.GONE
                    uploadedImagePath = serverImagePath

                    Log.d("AddSiteInfo", "fileUploaded path = $serverImagePath")
                }
            })
        } else {
            // Offline, nothing is sent and uploadedImagePath keeps its previous value. Only the
            // retry icon is shown.
            showToast(R.string.no_internet)
            requireView().findViewById<ImageView>(R.id.imvRetryUpload).visibility = View.VISIBLE
        }
    }


    /**
     * Online, the request result comes back asynchronously as an ADD_SITE_INFO SingleDataEvent
     * handled in onEvent. Offline, the info is serialised to JSON under the key "site_<siteID>",
     * and the activity finishes at once with RESULT_OK and DATA_ADDED set to true.
     */
    private fun submitData(addSiteInfo: AddSiteInfo) {
        if (NetworkConnection.isConnected(context!!)) {
            showProgressDialog(R.string.please_wait)
            NetworkController.getControllerInstance().addSiteInfoData(addSiteInfo)
        } else {
            // Offline: keep the data locally under the site key and close
            SharedPreferencesHelper.getInstance().saveString("site_${AppSession.getSessionInstance().selectedSite!!.siteID}", (Gson().toJson(addSiteInfo)))

            val intent = Intent()
            val bundle = Bundle()
            bundle.putBoolean("DATA_ADDED", true)
            intent.putExtra(BundleConstants.BUNDLE, bundle)
            activity!!.setResult(Activity.RESULT_OK, intent)
            activity!!.finish()
        }
    }

    /**
     * Id 100 follows a successful info submission and id 111 a successful ADD_SITE_DATA response.
     * Any other id, such as the -1 used for errors, only runs the superclass handling.
     */
    override fun onAlertDismissListener(id: Int) {
        super.onAlertDismissListener(id)

        // 100: site info added, 111: site reported
        if (id == 100) {
            // Writing an empty string over the "site_<siteID>" key drops any copy saved offline by
            // submitData, so it is not kept after the server has accepted the data.
            SharedPreferencesHelper.getInstance().saveString("site_${AppSession.getSessionInstance().selectedSite!!.siteID}", "")

            val intent = Intent()
            val bundle = Bundle()
            bundle.putBoolean("DATA_ADDED", true)
            intent.putExtra(BundleConstants.BUNDLE, bundle)
            activity!!.setResult(Activity.RESULT_OK, intent)
            activity!!.finish()
        } else if (id == 111) {
            // Code 111 marks the selected site as rejected by the agent, using the agent's
            // remarks when this screen holds any, before closing.
            AppSession.getSessionInstance().updateSelectedSiteStatus(AppConstants.REJECTED_BY_AGENT, addSiteData?.agentRemarks ?: "", "")
            activity!!.finish()
        }
    }

    /**
     * Reacts only to ADD_SITE_DATA and ADD_SITE_INFO response codes and ignores every other event.
     * Each success shows an alert whose id decides, on dismissal, how the screen closes.
     */
    @Subscribe
    fun onEvent(event: SingleDataEvent<Any>) {
        if (event.responseCode == ApiCode.ADD_SITE_DATA) {
            if (event.status) {
                // Id 111 makes onAlertDismissListener update the selected site's status to
                // REJECTED_BY_AGENT before finishing.
                showAlertDialog(111, getString(R.string.reported_successfully), getString(R.string.ok))
            } else {
                showAlertDialog(-1, event.errorMessage, getString(R.string.ok))
            }
        } else if (event.responseCode == ApiCode.ADD_SITE_INFO) {
            if (event.status) {
                showAlertDialog(100, getString(R.string.data_added_success), getString(R.string.ok))
                // Clears the offline copy as soon as success is known. The dismissal handler for
                // id 100 clears the same key again before finishing.
                SharedPreferencesHelper.getInstance().saveString("site_${AppSession.getSessionInstance().selectedSite!!.siteID}", "")

            } else {
                showAlertDialog(-1, event.errorMessage, getString(R.string.ok))
            }
        }
    }

    /**
     * Closing simply finishes the host activity, without setting a result.
     */
    override fun closeActivity() {
        activity!!.finish()
    }

}
