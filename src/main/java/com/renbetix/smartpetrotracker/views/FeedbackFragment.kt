/*
 * Shows a list of feedback reasons the user can tick, lets them attach a camera photo to a reason,
 * uploads that photo, and hands the chosen reasons back to the hosting activity as its result. The
 * arguments pick one of three modes: rejection feedback (route "checkin"), read-only view of
 * entries passed in, or normal editing. onViewCreated loads the list, builds the adapter, wires
 * the buttons, overlays the passed entries and then hides controls for the mode. A photo moves
 * from a click on a row through fileLoadingProcess, which stores a local path, to uploadFile,
 * whose callback stores the server path. selectedFeedbackPosition and selectedFeedbackId carry the
 * chosen row across these steps, and Submit is refused while any entry has a local photo but no
 * server path.
 */
package com.renbetix.smartpetrotracker.views

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.DataModifyListener
import com.renbetix.smartpetrotracker.FileAttachmentFragment
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.Utils
import com.renbetix.smartpetrotracker.data.Feedback
import com.renbetix.smartpetrotracker.data.ProgressRequestBody
import com.renbetix.smartpetrotracker.network.NetworkController
import com.renbetix.smartpetrotracker.views.adapters.FeedbackAttachmentsListAdapter
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ImageUtility
import com.lordenix.nkhelper.ui.DialogImagePickerFragment
import com.lordenix.nkhelper.ui.FullScreenImageDialog
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter
import com.lordenix.nkhelper.utilhelper.DialogUtils
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import java.io.File
import java.io.IOException

class FeedbackFragment : FileAttachmentFragment() {
    /**
     * Entries passed in through the arguments. They are overlaid onto the loaded list by
     * feedbackID, and isValidated replaces them with the adapter's feedback list.
     */
    var selectedFeedbackList: MutableList<Feedback> = ArrayList()
    private lateinit var mListData: MutableList<Feedback>
    private lateinit var mAdapter: FeedbackAttachmentsListAdapter
    /**
     * Set on each row click and read later by fileLoadingProcess and the upload callback. It must
     * still name the row that started the photo flow when those run.
     */
    var selectedFeedbackPosition: Int = 0
    var selectedFeedbackId: Int = 0
    var listener: FeedBackListListener? = null
    var isViewMode = false
    var isRejectionFeedback = false
    var subDirName: String = ""

    interface FeedBackListListener {
        fun onSelectedFeedback(feedback: List<Feedback>, remarks: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // Only the route value "checkin" selects rejection mode. In that mode IS_VIEW_MODE is
            // never read, so isViewMode stays false.
            isRejectionFeedback = arguments?.getString(BundleConstants.ROUTE) == "checkin"
            // The bundle must carry a list under DATA, or the non-null assertion throws.
            selectedFeedbackList = arguments?.getParcelableArrayList(BundleConstants.DATA)!!
            if(!isRejectionFeedback) {
                isViewMode = arguments!!.getBoolean("IS_VIEW_MODE", false)
                // In view mode every passed entry is marked checked so the adapter shows it as
                // selected.
                if (isViewMode) {
                    if (selectedFeedbackList.isNotEmpty()) {
                        for (i in selectedFeedbackList.indices) {
                            selectedFeedbackList[i].isChecked = true
                        }
                    }
                }
            }
        } else {
            isRejectionFeedback = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subDirName = "Site_"
        if(!isViewMode) {
            // Editing modes load the full reason list from Utils, while view mode shows only the
            // passed entries.
            mListData = if (isRejectionFeedback) {
                Utils.getRejectionFeedBack(requireContext())
            } else {
                Utils.getFeedBackList(requireContext())
            }
            setCameraIntent()
            selectedMediaOption = DialogImagePickerFragment.SRC_CAMERA
        } else {
            mListData = selectedFeedbackList
        }
        // The remarks field stays visible only for rejection feedback.
        if(!isRejectionFeedback) {
            requireView().findViewById<EditText>(R.id.edtRemarks).visibility = View.GONE
        }
        requireView().findViewById<Button>(R.id.btnSave).visibility = View.VISIBLE
        // The adapter must exist before loadCachedFeedbackData, which calls notifyDataSetChanged
        // on the lateinit mAdapter.
        initAdapter()

        registerOnclickEvents()
        loadCachedFeedbackData()
        disableViews()
    }

    private fun initAdapter() {
        mAdapter = FeedbackAttachmentsListAdapter(requireContext(), mListData, isRejectionFeedback, isViewMode, object: DataModifyListener{
            override  fun onDataModified(position: Int, obj: Any){
                val item = obj as Feedback
                // The edited item is written back into the shared list that the adapter was built
                // from.
                mListData[position] = item
                // Checking the last entry clears every other selection
                if(position == mListData.size-1) {
                    // With five entries, checking index 4 unchecks indexes 0 to 3. Checking any
                    // other entry leaves index 4 as it is.
                    if (mListData.get(mListData.size - 1).isChecked) {
                        for (i in 0 until mListData.size - 1) {
                            mListData.get(i).isChecked = false
                        }
                        mAdapter.notifyDataSetChanged()
                    }
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvFeedback).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvFeedback).adapter = mAdapter
        mAdapter.setItemClickListener(object : RecyclerBaseAdapter.RecyclerViewItemSelectedListener{

            override fun onItemClicked(position: Int, clickedResourceId: Int, data: Any) {
                var feedback = data as Feedback
                selectedFeedbackPosition = position
                when(clickedResourceId){
                    R.id.iBtnFullScreenFeedback ->{
                        // A local photo path takes precedence. Otherwise the server path is shown
                        // with BASE_URL_IMAGE prepended.
                        if(mListData[position].localImageUri != null) {
                            FullScreenImageDialog.newInstance(requireContext(),
                                mListData[position].localImageUri, false, true)
                                .show(requireActivity().supportFragmentManager, null)
                        } else {
                            FullScreenImageDialog.newInstance(
                                requireContext(),
                                AppConstants.BASE_URL_IMAGE + feedback.image,
                                false).show(requireActivity().supportFragmentManager, null)
                        }
                    }
                    R.id.iBtnAddFeedback ->{
                        // The id is later used in the saved file name.
                        selectedFeedbackId = feedback.feedbackID!!
                        startMediaActivity()
                    }
                    R.id.iBtnRetryUploadFeedback ->{
                        selectedFeedbackPosition = position
                        selectedFeedbackId = mListData[position].feedbackID!!
                        // Retry rebuilds the file Uri from the stored local path and uploads it
                        // without taking a new photo.
                        selectedMediaUri = Uri.fromFile(File(feedback.localImageUri))
                        uploadFile()
                    }
                }
            }
        })
    }

    private fun loadCachedFeedbackData() {
        if (selectedFeedbackList.isNotEmpty()) {
            // Each loaded entry is replaced by the first passed entry with the same feedbackID, so
            // earlier checks and photos return. For example, loaded ids 1, 2, 3 and passed id 2
            // replace only the row at index 1.
            for (i in 0 until mListData.size) {
                for (j in 0 until selectedFeedbackList.size) {
                    if (selectedFeedbackList[j].feedbackID == mListData[i].feedbackID) {
                        mListData[i] = selectedFeedbackList[j]
                        break
                    }
                }
            }
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun registerOnclickEvents() {
        // Cancel finishes with RESULT_CANCELED and an empty intent.
        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val returnIntent = Intent()
                requireActivity().setResult(Activity.RESULT_CANCELED, returnIntent)
                requireActivity().finish()
            }
        })

        // Submit returns the adapter's feedback list and the remarks, but only after isValidated
        // passes. MODE_SAVE false tells the caller this was a submit.
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val returnIntent = Intent()
                if (isValidated()) {
                    val bundle = Bundle()
                    bundle.putBoolean("MODE_SAVE",false)
                    bundle.putParcelableArrayList(BundleConstants.DATA, ArrayList(mAdapter.feedback))
                    bundle.putString(BundleConstants.REMARKS,  requireView().findViewById<EditText>(R.id.edtRemarks).text.toString())
                   returnIntent.putExtra(BundleConstants.BUNDLE, bundle)
                    requireActivity().setResult(Activity.RESULT_OK, returnIntent)
                    requireActivity().finish()
                }
            }
        })

        // Save returns the same payload with MODE_SAVE true and skips validation, so entries with
        // photos not yet uploaded can be returned.
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val returnIntent = Intent()
                    val bundle = Bundle()
                    bundle.putBoolean("MODE_SAVE",true)
                    bundle.putParcelableArrayList(BundleConstants.DATA, ArrayList(mAdapter.feedback))
                    bundle.putString(BundleConstants.REMARKS,  requireView().findViewById<EditText>(R.id.edtRemarks).text.toString())
                    returnIntent.putExtra(BundleConstants.BUNDLE, bundle)
                    requireActivity().setResult(Activity.RESULT_OK, returnIntent)
                    requireActivity().finish()
            }
        })
    }

    /**
     * View mode hides all three buttons and locks the remarks field. Rejection mode hides only
     * Save, leaving Submit and Cancel.
     */
    private fun disableViews() {
        if (isViewMode) {
            requireView().findViewById<Button>(R.id.btnSubmit).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnSave).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnCancel).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.edtRemarks).isEnabled = false
        }
        else if(isRejectionFeedback){
            requireView().findViewById<Button>(R.id.btnSave).visibility = View.GONE
        }
    }

    /**
     * Fails on an empty selection. It also fails when any selected entry holds a local photo
     * without a server path, and then lists each such entry in an alert.
     */
    private fun isValidated(): Boolean {
        selectedFeedbackList = mAdapter.feedback
        if (selectedFeedbackList.isEmpty()) {
            DialogUtils.showToast(requireContext(), getString(R.string.selected_at_least_one_reason))
            return false
        } else {
            val strBuilder = java.lang.StringBuilder()
            for (feedback in selectedFeedbackList) {
                // For example, if two selected entries have photos and only one upload finished,
                // the alert has one line naming the other entry's feedbackText.
                if (feedback.localImageUri != null && feedback.image.isNullOrEmpty()) {
                    if (strBuilder.isNotEmpty())
                        strBuilder.append("\n")
                    strBuilder.append("upload image against " + feedback.feedbackText)
                }
            }
            if (strBuilder.isNotEmpty()) {
                showAlertDialog(-1,strBuilder.toString(), getString(R.string.ok))
            }
            return strBuilder.isEmpty()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Throws(IOException::class)
    override fun fileLoadingProcess(resultUri: Uri) {
        // Decodes the picked image, deletes the source file, scales the bitmap and saves it under
        // the app directory in a subfolder for the selected site. The file name comes from the
        // feedback id, so id 7 gives selectedFeedbackId_7.jpg.
        selectedMediaUri = resultUri
        var bitmap = MediaStore.Images.Media.getBitmap(
            requireActivity().contentResolver, selectedMediaUri
        )
        if(bitmap != null){
            ImageUtility.deleteFile(requireContext(),selectedMediaUri)
            bitmap = ImageUtility.scaleBitmap(bitmap)
            selectedMediaUri = ImageUtility.saveImageToSubDirectory(requireContext() ,bitmap ,
                "selectedFeedbackId_${selectedFeedbackId}.jpg" ,
                AppConstants.APP_DIR_NAME,
                Utils.getSubDirectoryName(AppSession.getSessionInstance().selectedSite!!.siteNo.toString()))
            // The bitmap is recycled only after it has been saved.
            bitmap.recycle()
            // The selected site must be set in AppSession, as both the save folder and the upload
            // rely on it.
            mListData[selectedFeedbackPosition].localImageUri = selectedMediaUri!!.path
            // An earlier photo's server path no longer stands for this one.
            mListData[selectedFeedbackPosition].image = null
            mAdapter.notifyItemChanged(selectedFeedbackPosition)
            // The upload starts right after the row shows the new local photo.
            uploadFile()
        }
    }

    private fun uploadFile() {
        // When offline only a toast is shown. The entry keeps its local path with a null image, so
        // Submit stays blocked until a retry upload succeeds.
        if (NetworkConnection.isConnected(requireContext())) {
            val file = File(selectedMediaUri!!.path)
            showProgressDialog(R.string.please_wait)
            // Uploads into the remote folder "site_" plus the selected site's siteID.
            NetworkController.getControllerInstance().uploadFile("site_" + AppSession.getSessionInstance().selectedSite!!.siteID, file,
                object : ProgressRequestBody.UploadCallbacks {
                    override fun onProgressUpdate(percentage: Int) {

                    }

                    override fun onError(errorMsg: String) {
                        dismissProgress()
                        showToast("File upload error")
                    }

                    override fun onFinish(filePath: String) {
                        // The stored path joins that folder and the returned path. For example,
                        // siteID 12 and "a.jpg" give "site_12/a.jpg", which the full-screen view
                        // prefixes with BASE_URL_IMAGE.
                        val imagePath = "site_" +
                                "${AppSession.getSessionInstance().selectedSite!!.siteID}/$filePath"
                        dismissProgress()
                        // This writes to whatever row selectedFeedbackPosition names when the
                        // callback fires.
                        mListData[selectedFeedbackPosition].image = imagePath
                        mAdapter.notifyItemChanged(selectedFeedbackPosition)
                    }
                })
        } else {
            showToast(R.string.no_internet)
        }
    }

    companion object {
        /**
         * The bundle must hold a DATA list, because onCreate asserts it is non-null.
         */
        fun getInstance(bundle: Bundle): FeedbackFragment =
            FeedbackFragment().apply {
                arguments = bundle
            }
    }
}
