/*
 * Lets an agent take a selfie at the selected site, then either go on to the site data form or
 * reject the visit with feedback. A photo from CameraViewActivity goes to the cropper.
 * fileLoadingProcess then scales the image, saves it locally, shows it and uploads it, which sets
 * pathUploadedUrl. Check-in opens the form with either the server path or the local path.
 * Submitting a report goes through FeedbackActivity, then submitData, then the EventBus reply in
 * onEvent, and finally alert 111, whose dismissal updates the session and closes the activity.
 * selectedMediaUri and pathUploadedUrl are the shared state that each step checks.
 */
package com.renbetix.smartpetrotracker.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.FileAttachmentFragment
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.SharedPreferencesHelper
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.Utils
import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.Feedback
import com.renbetix.smartpetrotracker.data.ProgressRequestBody
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.network.NetworkController
import com.renbetix.smartpetrotracker.views.dataform.AddEditSiteDataActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ImageUtility
import com.lordenix.nkhelper.ui.FullScreenImageDialog
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.fragment_check_in.*

import org.greenrobot.eventbus.Subscribe

/**
 * Expects its host to be CheckInActivity: several methods cast requireActivity() to read cLat and
 * cLng, and would throw a ClassCastException under any other host.
 */
class CheckInFragment : FileAttachmentFragment() {

    /**
     * Holds "site_<siteID>/<path returned by the server>", and is set only when an upload
     * finishes. It is reset to null on upload error or when offline, so null means the selfie on
     * screen is not on the server.
     */
    private var pathUploadedUrl: String? = null

    /**
     * Built in onViewCreated from the site number, or from the site ID when there is no number,
     * and used as the local folder for selfie.jpg.
     */
    private var subDirName: String = ""
    private var siteInfoDataAdded: Boolean = false
    private lateinit var siteItem: Site
    /**
     * Passed unchanged as BundleConstants.ID when the edit form is opened.
     */
    private var siteDataId: Long = 0

    /**
     * Replaced as a whole on each OK result from FeedbackActivity, sent back to it as a copy to
     * seed the selection, and attached to the submitted AddSiteData.
     */
    private val selectedFeedback: MutableList<Feedback> = mutableListOf()

    /**
     * Kept after submitData so that onAlertDismissListener can read the remarks and feedback;
     * alert 111 is only shown after a submit, so it is set by then.
     */
    private var addSiteData: AddSiteData? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_check_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerOnClickListeners()
        // The session must already hold a selected site when the view is created; the !! throws
        // otherwise.
        val item = AppSession.getSessionInstance().selectedSite!!
        siteItem = item
        var siteNo = ""
        // For example, with siteNo null and siteID 42, the string "42" is what goes to
        // Utils.getSubDirectoryName.
        if (item.siteNo != null)
            siteNo = item.siteNo.toString()
        else
            siteNo = item.siteID.toString()
        subDirName = Utils.getSubDirectoryName(siteNo)
    }

    private fun registerOnClickListeners() {
        // Sets the media option before the permission check; only when permissions are granted is
        // CameraViewActivity started, and its result is handled in onActivityResult under
        // CUSTOM_CAMERA_IMAGE.
        imvCheckInAdd.setOnClickListener {
            selectedMediaOption = AppConstants.CUSTOM_CAMERA_IMAGE
            if (checkPermissions()) {
                setCameraIntent()

                // Ask for the front-facing camera
                selectedMediaIntent!!.let {
                    if (Build.VERSION.SDK_INT >= 22) {
                        it.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                        it.putExtra("android.intent.extras.CAMERA_FACING", 1)
                        it.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                    } else {
                        it.putExtra("android.intent.extras.CAMERA_FACING", 1)
                    }
                }

                val intent = Intent(requireContext(), CameraViewActivity::class.java)
                startActivityForResult(intent, AppConstants.CUSTOM_CAMERA_IMAGE)
            }
        }

        // selectedMediaUri is set in fileLoadingProcess in the same step that makes this button
        // visible.
        imvFullScreen.setOnClickListener {
            FullScreenImageDialog.newInstance(requireContext(), selectedMediaUri!!, false).show(
                requireActivity().supportFragmentManager,
                null
            )
        }

        // Re-uploads whatever file selectedMediaUri points to, which is the last saved selfie.
        imvRetryUpload.setOnClickListener { uploadFile() }

        // A selfie must exist locally, but it need not be uploaded: openEditFormActivity falls
        // back to the local path. Otherwise the site components info is collected first, and its
        // OK result opens the form.
        btnCheckIn.setOnClickListener {
            if (selectedMediaUri == null) {
                showAlertDialog(
                    -1,
                    getString(R.string.add_your_selfie_first_to_continue),
                    getString(R.string.ok)
                )
            } else if (siteInfoDataAdded) openEditFormActivity(pathUploadedUrl != null)
            else {
                val intent = Intent(requireContext(), SiteComponentsInfoActivity::class.java)
                startActivityForResult(intent, AppConstants.SITE_INFO_CODE)
            }
        }

        // Only a local selfie is required here; the upload is checked after feedback comes back.
        btnSubmitReport.setOnClickListener {
            if (selectedMediaUri == null) {
                showAlertDialog(
                    -1,
                    getString(R.string.add_your_selfie_first_to_continue),
                    getString(R.string.ok)
                )
            } else {
                showFeedBackAlert()
            }
        }
    }

    /**
     * Picks the server path when the upload succeeded, else the local file path. It then finishes
     * the host activity, so returning from the form does not land back on check-in.
     */
    fun openEditFormActivity(isFileUploaded: Boolean) {
        val filePath = if (isFileUploaded) pathUploadedUrl!! else selectedMediaUri!!.path!!
        val bundleData = Bundle().apply {
            putString(BundleConstants.ROUTE, "selfie")
            putString(BundleConstants.FILE_PATH, filePath)
            putBoolean(BundleConstants.IS_FILE_UPLOADED, isFileUploaded)
            putLong(BundleConstants.ID, siteDataId)
        }
        launchActivity(AddEditSiteDataActivity::class.java, bundleData)
        requireActivity().finish()
    }

    fun openCameraActivity() {
        startActivityForResult(
            Intent(requireContext(), CameraViewActivity::class.java),
            AppConstants.CUSTOM_CAMERA_IMAGE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Returns a 19-character timestamp in this pattern; seconds are the finest unit kept.
     */
    fun currentDateTime(): String {
        // Uses the device default locale and the 24-hour "HH".
        val formattedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        println(" C DATE is  $formattedDate")
        return formattedDate
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConstants.CUSTOM_CAMERA_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The raw camera URI goes to the cropper with this fragment as the result target,
                // and the cropped image then comes back in through the cropper's result.
                imageUri = data!!.data
                CropImage.activity(imageUri)
                    .start(requireContext(), this)

                // Time and coordinates are saved when the photo returns, before cropping finishes,
                // so they stay saved even if the crop is abandoned.
                SharedPreferencesHelper.getInstance()
                    .saveSelfieDateTime(this.currentDateTime())


                SharedPreferencesHelper.getInstance()
                    .saveSelfieLatitude((requireActivity() as CheckInActivity).cLat.toString())

                SharedPreferencesHelper.getInstance()
                    .saveSelfieLongitude((requireActivity() as CheckInActivity).cLng.toString())

            }
        } else if (requestCode == AppConstants.SITE_INFO_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The site info screen only decides whether to continue; the uploaded flag is
                // re-read from pathUploadedUrl at this moment.
                openEditFormActivity(pathUploadedUrl != null)
            }
        } else if (requestCode == AppConstants.FEEDBACK_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Cleared before the refill so that reopening the feedback screen replaces the
                // selection instead of adding duplicates.
                selectedFeedback.clear()
                val bundle = data!!.getBundleExtra(BundleConstants.BUNDLE)!!
                Log.d("feedback", "selected feedback = ${bundle.containsKey("FEEDBACK_ADDED")}")
                val feedbacks = bundle.getParcelableArrayList<Feedback>(BundleConstants.DATA)!!
                selectedFeedback.addAll(feedbacks)
                Log.d("feedback", "feedback = ${Gson().toJson(selectedFeedback)}")

                val remarks = bundle.getString(BundleConstants.REMARKS)
                // With MODE_SAVE true the selection is only kept for later. Otherwise it counts as
                // a submission, which needs an uploaded selfie; a null remarks value sends
                // nothing.
                if (!bundle.getBoolean("MODE_SAVE", false)) {
                    if (pathUploadedUrl.isNullOrEmpty())
                        showAlertDialog(
                            -1,
                            getString(R.string.retry_uploading_selfie_image),
                            getString(R.string.ok)
                        )
                    else {
                        remarks?.let { submitData(AppConstants.REJECTED_BY_AGENT, "", it) }
                    }
                }
            }
        }
    }

    /**
     * Loads the cropped image and deletes the cropped source. It scales the bitmap and saves it as
     * selfie.jpg, pointing selectedMediaUri at that file. It then shows the bitmap and starts the
     * upload, so every new selfie replaces the last one and is re-uploaded.
     */
    @Throws(IOException::class)
    override fun fileLoadingProcess(resultUri: Uri) {
        selectedMediaUri = resultUri
        val bitmap = MediaStore.Images.Media.getBitmap(
            requireActivity().contentResolver,
            selectedMediaUri
        )
        if (bitmap != null) {
            // Deletion must happen before selectedMediaUri is reassigned, while it still points at
            // the cropped source.
            ImageUtility.deleteFile(requireContext(), selectedMediaUri)
            val scaledBitmap: Bitmap = ImageUtility.scaleBitmap(bitmap)
            selectedMediaUri = ImageUtility.saveImageToSubDirectory(
                requireContext(), scaledBitmap,
                "selfie.jpg", AppConstants.APP_DIR_NAME, subDirName
            )

            val options = RequestOptions()
            // The saved name is always selfie.jpg, so a time-based signature gives each load its
            // own Glide cache key and keeps an older selfie from showing.
            options.signature(ObjectKey(System.currentTimeMillis()))
            Glide.with(requireContext())
                .load(scaledBitmap)
                .apply(options.placeholder(R.drawable.ic_user).error(R.drawable.ic_user))
                .into(imvCheckIn)

            imvRetryUpload.visibility = View.GONE
            imvFullScreen.visibility = View.VISIBLE

            uploadFile()
        }
    }

    /**
     * When offline, it clears the uploaded path and shows the retry button without trying. When
     * online, a finished upload stores the folder plus the returned path: a siteID of 42 and a
     * returned "a.jpg" give "site_42/a.jpg".
     */
    private fun uploadFile() {
        if (NetworkConnection.isConnected(requireContext())) {
            // Treats the URI path as a file path, which relies on selectedMediaUri being the file
            // URI from saveImageToSubDirectory.
            val file = File(selectedMediaUri!!.path!!)
            showProgressDialog(R.string.please_wait)
            NetworkController.getControllerInstance().uploadFile(
                "site_${AppSession.getSessionInstance().selectedSite!!.siteID}",
                file,
                object
                    : ProgressRequestBody.UploadCallbacks {
                    override fun onError(errorMsg: String) {
                        // An earlier selfie's server path no longer stands for the one on screen.
                        pathUploadedUrl = null
                        dismissProgress()
                        imvRetryUpload.visibility = View.VISIBLE
                        showToast("File upload error")
                    }

                    override fun onFinish(filePath: String) {
                        pathUploadedUrl = "site_${AppSession.getSessionInstance().selectedSite!!.siteID}/$filePath"
                        dismissProgress()
                        imvRetryUpload.visibility = View.GONE
                        Log.d("Setting", "fileUploaded path = ${pathUploadedUrl}")
                    }

                    override fun onProgressUpdate(percentage: Int) {
                    }
                })
        } else {
            pathUploadedUrl = null
            imvRetryUpload.visibility = View.VISIBLE
        }
    }

    /**
     * pathUploadedUrl must be non-null; the feedback branch checks for that before calling.
     * visitId is always 0 from here. The reply does not return here but arrives as an
     * ADD_SITE_DATA event in onEvent, which dismisses the progress dialog shown below.
     */
    private fun submitData(statusId: Int, feedback: String, remarks: String) {
        addSiteData = AddSiteData().apply {
            createdBy = AppSession.getSessionInstance().userData!!.userID.toString()
            siteID = siteItem.siteID.toString()
            userSelfie = pathUploadedUrl!!
            visitId = 0
            this.statusId = statusId
            agentRemarks = remarks
            this.feedback = feedback
            latitude = (requireActivity() as CheckInActivity).cLat
            longitude = (requireActivity() as CheckInActivity).cLng
            feedbackList = selectedFeedback
        }

        Log.d("data", "submit data ${Gson().toJson(addSiteData)}")

        if (NetworkConnection.isConnected(requireContext())) {
            showProgressDialog(R.string.please_wait)
            NetworkController.getControllerInstance().addSiteData(addSiteData!!)
        } else {
            showAlertDialog(
                -1, getString(R.string.no_internet),
                getString(R.string.ok)
            )
        }
    }

    @Subscribe
    fun onEvent(event: SingleDataEvent<Any>) {
        // Ignores events for other API codes. Success uses alert id 111 so that its dismissal can
        // finish the screen, while failures use -1 and leave the user here to try again.
        if (event.responseCode == ApiCode.ADD_SITE_DATA) {
            dismissProgress()
            if (event.status) {
                showAlertDialog(
                    111,
                    getString(R.string.reported_successfully), getString(R.string.ok)
                )
            } else
                showAlertDialog(
                    -1,
                    event.errorMessage,
                    getString(R.string.ok)
                )
        }
    }

    override fun onAlertDismissListener(id: Int) {
        super.onAlertDismissListener(id)
        // Copies the submitted status, remarks and feedback into the session's selected site, then
        // closes the activity; addSiteData is certain to be set because only submitData leads to
        // alert 111.
        if (id == 111) {
            AppSession.getSessionInstance().updateSelectedSiteStatus(
                AppConstants.REJECTED_BY_AGENT, addSiteData!!.agentRemarks!!,
                addSiteData!!.feedback!!
            )
            requireActivity().finish()
        }
    }

    /**
     * Starts the same camera screen with the same request code as openCameraActivity, so both
     * routes end in the CUSTOM_CAMERA_IMAGE branch.
     */
    override fun startMediaActivity() {
        startActivityForResult(
            Intent(requireContext(), CameraViewActivity::class.java),
            AppConstants.CUSTOM_CAMERA_IMAGE
        )
    }

    private fun showFeedBackAlert() {
        val intent = Intent(requireContext(), FeedbackActivity::class.java)
        val bundleData = Bundle().apply {
            // The selection is copied into a new ArrayList, so changes made inside
            // FeedbackActivity only come back through its result.
            putString(BundleConstants.ROUTE, "checkin")
            putParcelableArrayList(BundleConstants.DATA, ArrayList(selectedFeedback))
        }
        intent.putExtra(BundleConstants.BUNDLE, bundleData)
        startActivityForResult(intent, AppConstants.FEEDBACK_ACTIVITY_CODE)
    }

    /**
     * Builds a remarks dialog that cannot be dismissed by back or outside touch. Submitting
     * rejects the visit with those remarks and an empty feedback string.
     */
    private fun showRemarksAlert() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.add_remarks))
        val edtAddRemarks = EditText(requireContext()).apply {
            minWidth = 150
            gravity = Gravity.TOP
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            hint = getString(R.string.add_remarks)
        }

        val container = LinearLayout(requireContext())
        container.orientation = LinearLayout.VERTICAL
        // The padding values are raw pixels, not dp.
        container.setPadding(20, 0, 20, 0)
        container.addView(edtAddRemarks)

        builder.setView(container)
        builder.setCancelable(false)
        // The empty handler only makes the button exist; AlertDialog creates its buttons on
        // show(), so the real handler is attached after alert.show().
        builder.setPositiveButton(getString(R.string.submit)) { dialog, which -> }
        builder.setNegativeButton(
            getString(R.string.cancel)
        ) { dialog, which -> dialog.cancel() }

        val alert = builder.create()
        alert.show()
        val positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        if (positiveButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack))
            // Replaces the default handler so the dialog stays open while the remarks are empty
            positiveButton.setOnClickListener {
                val remarks = edtAddRemarks.text.toString()
                if (remarks.isEmpty()) {
                    edtAddRemarks.error = getString(R.string.remarks_error)
                } else {
                    alert.cancel()
                    submitData(AppConstants.REJECTED_BY_AGENT, "", remarks)
                }
            }
        }
        if (negativeButton != null)
            negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBlack))
    }
}
