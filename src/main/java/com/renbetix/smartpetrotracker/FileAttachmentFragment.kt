/*
 * Runs an image-attachment flow for subclass fragments. A picker dialog records the chosen intent
 * and source option, and permission checks decide whether to launch it now or after the permission
 * result. The picked or captured image then goes through a crop screen, and the cropped URI is
 * handed to the abstract fileLoadingProcess. All state lives in the mutable fields:
 * selectedMediaIntent and selectedMediaOption must be set before startMediaActivity runs, and
 * imageUri holds the camera's output file from capture until the crop returns.
 */
package com.renbetix.smartpetrotracker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import com.renbetix.smartpetrotracker.views.base.AppBaseFragment
import com.lordenix.nkhelper.ImageUtility
import com.lordenix.nkhelper.MediaItem
import com.lordenix.nkhelper.PermissionUtils
import com.lordenix.nkhelper.ui.DialogImagePickerFragment
import com.lordenix.nkhelper.utilhelper.Utils
import com.theartofdev.edmodo.cropper.CropImage
import java.io.IOException
import java.util.ArrayList

abstract class FileAttachmentFragment : AppBaseFragment() {
    /**
     * Intent launched by startMediaActivity, which dereferences it with !!. It is cleared when a
     * dialog opens, then replaced by the picker's choice or by setCameraIntent.
     */
    internal var selectedMediaIntent: Intent? = null
    /**
     * Also used as the request code in startMediaActivity, so onActivityResult only starts the
     * crop when this equals SRC_CAMERA or SRC_GALLERY.
     */
    internal var selectedMediaOption: Int = 0 //camera or gallery
    /**
     * Output location the camera intent writes to. It is created lazily in setCameraIntent, used
     * as the crop source, and reset to null after the crop returns.
     */
    internal var imageUri: Uri? = null
    internal var selectedMediaUri: Uri? = null
    internal var selectedDocUri: Uri? = null

    /**
     * Variant with a caller-supplied item list. Every choice, camera included, goes through
     * checkForPermission, so the camera is launched with the dialog's own intent and only the
     * CAMERA grant is checked.
     */
    internal fun showFilePickerDialog(items: ArrayList<MediaItem>) {
        selectedMediaIntent = null

        // The listener runs later, when the user picks an option, so the fields are written at
        // that point rather than here.
        val fragment =
                DialogImagePickerFragment.newInstance(object : DialogImagePickerFragment.FilePickerOptionListener {
                    override fun selectedFileOption(intent: Intent?, optionSelected: Int, vararg permission: String) {
                        this@FileAttachmentFragment.selectedMediaIntent = intent
                        this@FileAttachmentFragment.selectedMediaOption = optionSelected
                        checkForPermission()
                    }
                }, items)

        fragment.show(activity!!.supportFragmentManager, null)

    }

    /**
     * Default dialog. A camera choice needs write, read and camera grants; when they are present,
     * setCameraIntent replaces the dialog's intent with one writing to imageUri before launch.
     * When they are missing, checkPermissions requests them and onRequestPermissionsResult resumes
     * the flow.
     */
    internal fun showFilePickerDialog() {
        selectedMediaIntent = null
        val fragment = DialogImagePickerFragment
                .newInstance(object : DialogImagePickerFragment.FilePickerOptionListener {
                    override fun selectedFileOption(intent: Intent?, optionSelected: Int, vararg permission: String) {
                        this@FileAttachmentFragment.selectedMediaIntent = intent
                        this@FileAttachmentFragment.selectedMediaOption = optionSelected
                        if (selectedMediaOption == DialogImagePickerFragment.SRC_CAMERA) {
                            if (checkPermissions()) {
                                setCameraIntent()
                                startMediaActivity()
                            }
                        } else {
                            checkForPermission()
                        }
                    }
                })
        fragment.show(activity!!.supportFragmentManager, null)
    }

    /**
     * Checks one permission per source: CAMERA for the camera, and WRITE_EXTERNAL_STORAGE for any
     * other option. Launches immediately when it is granted; otherwise it requests the permission,
     * the camera one through PermissionUtils with the host activity and storage through this
     * fragment.
     */
    internal fun checkForPermission() {

        if (selectedMediaOption == DialogImagePickerFragment.SRC_CAMERA) {
            if (PermissionUtils.isPermissionGranted(context, android.Manifest.permission.CAMERA)) {
                startMediaActivity()
            } else {
                PermissionUtils.askPermission(activity as AppCompatActivity?, PermissionUtils.CAMERA_PERMISSIONS,
                        android.Manifest.permission.CAMERA)
            }
        } else {
            if (PermissionUtils.isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startMediaActivity()
            } else {
                askPermission(PermissionUtils.EXTERNAL_WRITE_PERMISSIONS,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * Returns true only when all three grants are present; otherwise it requests what is missing
     * and returns false. Only the first matching branch asks. For example, with camera and read
     * both missing, only CAMERA is requested, and with write and camera missing, read is not
     * included.
     */
    internal fun checkPermissions(): Boolean {

        var ret = false
        val writePermission = PermissionUtils
                .isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readPermission = PermissionUtils
                .isPermissionGranted(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val cameraPermission = PermissionUtils
                .isPermissionGranted(context, android.Manifest.permission.CAMERA)
        if (writePermission && cameraPermission && readPermission) {
            ret = true
        } else {
            // The result handler ignores the request code and re-checks the current grants.
            if (!writePermission && !cameraPermission) {
                askPermission(PermissionUtils.EXTERNAL_AND_CAM_PERMISSIONS,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
            } else if (!cameraPermission) {
                askPermission(PermissionUtils.CAMERA_PERMISSIONS, android.Manifest.permission.CAMERA)
            } else if (!writePermission) {
                askPermission(PermissionUtils.EXTERNAL_WRITE_PERMISSIONS,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else if (!readPermission) {
                askPermission(PermissionUtils.EXTERNAL_READ_PERMISSIONS,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        return ret
    }


    /**
     * Does nothing unless camera, write and read are all granted, so without them
     * selectedMediaIntent keeps its previous value.
     */
    fun setCameraIntent() {
        if (PermissionUtils.isPermissionGranted(context, android.Manifest.permission.CAMERA)
                && PermissionUtils.isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PermissionUtils.isPermissionGranted(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

            // Once created, imageUri is reused until the crop's return deletes it.
            if (imageUri == null) {
                imageUri = Utils.getCameraImageUri(activity!!)
            }
            this.selectedMediaIntent = Utils.cameraIntent(imageUri!!)
        }
    }

    /**
     * Uses the fragment's requestPermissions so the answer arrives in this fragment's
     * onRequestPermissionsResult.
     */
    fun askPermission(code: Int, vararg permissions: String) {
        requestPermissions(permissions, code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was interrupted, so it is treated as a denial.
        if (grantResults.isNotEmpty()) {
            val canWriteStorage = PermissionUtils
                    .isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val canUseCamera = PermissionUtils
                    .isPermissionGranted(context, android.Manifest.permission.CAMERA)
            // Both camera options need write and camera grants before a fresh camera intent is
            // built and launched.
            if (selectedMediaOption == DialogImagePickerFragment.SRC_CAMERA
                    || selectedMediaOption == AppConstants.CUSTOM_CAMERA_IMAGE) {
                if (canWriteStorage && canUseCamera) {
                    setCameraIntent()
                    startMediaActivity()
                } else {
                    showAlertDialog(-1,
                            this.getString(R.string.camera_permission_error),
                            this.getString(R.string.ok))
                }
            } else {
                // Every other source needs only write storage.
                if (canWriteStorage) {
                    startMediaActivity()
                } else {
                    showAlertDialog(-1,
                            this.getString(R.string.permission_denied_error),
                            this.getString(R.string.ok))
                }
            }
        } else {
            showAlertDialog(-1, this.getString(R.string.permission_denied_error),
                    this.getString(R.string.ok))
        }
    }


    /**
     * Subclass hook that receives the cropped image URI; any exception it throws is caught and
     * printed in onActivityResult.
     */
    @Throws(IOException::class)
    abstract fun fileLoadingProcess(resultUri: Uri)

    /**
     * Two stages. A camera or gallery result opens the crop screen, and the crop's own result then
     * cleans up the camera file and delivers the cropped URI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DialogImagePickerFragment.SRC_GALLERY
                || requestCode == DialogImagePickerFragment.SRC_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (requestCode == DialogImagePickerFragment.SRC_CAMERA) {
                        // Crops the file the camera wrote to imageUri; gallery picks are instead
                        // resolved from the returned data.
                        CropImage.activity(imageUri).start(context!!, this)
                    } else {
                        CropImage
                                .activity(ImageUtility.getFileUri(context!!, data))
                                .start(context!!, this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (selectedMediaOption == DialogImagePickerFragment.SRC_CAMERA
                    || selectedMediaOption == AppConstants.CUSTOM_CAMERA_IMAGE) {
                // The temporary camera file is deleted whenever the crop returns, including on
                // cancel, and the next capture gets a new one.
                ImageUtility.deleteFile(context!!, imageUri)
                imageUri = null
                // Because imageUri was just cleared, this creates a new file URI and intent,
                // provided all three permissions are still granted.
                setCameraIntent()
            }

            // A cancelled crop matches neither code, so nothing reaches fileLoadingProcess.
            if (resultCode == Activity.RESULT_OK || resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val result = CropImage.getActivityResult(data)
                if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // A crop error shows its message as a toast and skips fileLoadingProcess.
                    showToast(result.error.message!!)
                } else {
                    try {
                        val resultUri = result.uri
                        fileLoadingProcess(resultUri)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }


    /**
     * Open so subclasses can replace the launch. If no installed activity resolves the intent,
     * nothing starts and no message is shown.
     */
    open fun startMediaActivity() {
        if (selectedMediaIntent!!.resolveActivity(activity!!.packageManager) != null) {
            startActivityForResult(selectedMediaIntent!!, selectedMediaOption)
        }
    }
}
