/*
 * Shows the user's name and email from the AppSession user data and lets the user pick a new
 * profile photo. Once the view exists, a tap on the image opens the picker dialog from
 * FileAttachmentFragment. The chosen Uri comes back through fileLoadingProcess, which decodes the
 * bitmap, corrects its rotation and shows it circle-cropped with Glide.
 */
package com.renbetix.smartpetrotracker.views.profile

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.FileAttachmentFragment
import com.renbetix.smartpetrotracker.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.lordenix.nkhelper.ImageUtility
import java.io.IOException

class UserProfileFragment : FileAttachmentFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_profile, container, false)
    }

    /**
     * Listeners and data both need the inflated view, so they run here and not in onCreateView.
     * view!! throws before the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerOnClickListeners()
        loadUserData()
    }

    private fun registerOnClickListeners() {
        view!!.findViewById<ImageView>(R.id.imvUser).setOnClickListener {
            showFilePickerDialog()
        }
    }

    @Throws(IOException::class)
    override fun fileLoadingProcess(resultUri: Uri) {
        selectedMediaUri = resultUri
        var photo: Bitmap? = MediaStore.Images.Media.getBitmap(
            activity!!.contentResolver, selectedMediaUri
        )
        if (photo != null) {

            // Correct the image rotation before displaying it
            val rotationDegrees = ImageUtility.getImageOrientation(context, selectedMediaUri, null)
            // A zero angle keeps the decoded bitmap as it is. Any other angle replaces photo with
            // the result of createRotatedBitmap.
            if (rotationDegrees != 0) {
                photo = ImageUtility.createRotatedBitmap(photo, rotationDegrees)
            }
            Glide.with(context!!)
                .load(photo)
                .apply(RequestOptions().placeholder(R.drawable.ic_user))
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(view!!.findViewById<ImageView>(R.id.imvUser))
        }
    }

    private fun loadUserData() {
        // userData must already be set in the session, because a null value throws here. When
        // email is null, the email view keeps whatever text the layout gives it.
        AppSession.getSessionInstance().userData!!.let {
            view!!.findViewById<TextView>(R.id.tvName).text = it.fullName
            if (it.email != null) {
                view!!.findViewById<TextView>(R.id.tvEmail).text = it.email
            }

        }
    }
}
