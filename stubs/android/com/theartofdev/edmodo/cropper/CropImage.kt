// Stand-in for Android-Image-Cropper (not served here): a small working replacement whose
// CropImageActivity writes the picked image, uncropped, to a file in the cache and returns its uri.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"

    @JvmStatic
    fun activity(uri: Uri?) = ActivityBuilder(uri)

    @JvmStatic
    fun getActivityResult(data: Intent?) = ActivityResult(data ?: Intent())

    class ActivityBuilder internal constructor(private val source: Uri?) {
        /**
         * The result comes back to the fragment's onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        fun start(context: Context, fragment: Fragment) {
            val intent = Intent(context, CropImageActivity::class.java).setData(source)
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    /**
     * uri is set on success, error on failure. Both keep Java's unchecked nullability, as in the
     * library, because the callers read them without null checks.
     */
    class ActivityResult internal constructor(data: Intent) {
        val uri = data.data
        val error = Exception::class.java.cast(data.getSerializableExtra(EXTRA_ERROR))
    }
}
