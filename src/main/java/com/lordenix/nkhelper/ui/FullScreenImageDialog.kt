package com.lordenix.nkhelper.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.R
import java.io.File

/**
 * Shows one image over the whole screen: a local Uri, a local file path or a URL, loaded with
 * Glide. The close button dismisses it; back does so too when it was made cancelable.
 */
class FullScreenImageDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        isCancelable = arguments!!.getBoolean(IS_CANCELABLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_full_screen_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val path = arguments!!.getString(BundleConstants.PATH)
        // A local path is loaded as a file, anything else (a Uri's text or a URL) as it is.
        val source: Any? = if (path != null && arguments!!.getBoolean(IS_LOCAL_PATH)) File(path) else path
        Glide.with(this).load(source).into(view.findViewById<ImageView>(R.id.imvImage))
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }
    }

    companion object {
        private const val IS_CANCELABLE = "is_cancelable"
        private const val IS_LOCAL_PATH = "is_local_path"

        fun newInstance(context: Context, uri: Uri?, isCancelable: Boolean): FullScreenImageDialog {
            return newInstance(context, uri?.toString(), isCancelable, false)
        }

        fun newInstance(context: Context, url: String, isCancelable: Boolean): FullScreenImageDialog {
            return newInstance(context, url, isCancelable, false)
        }

        fun newInstance(context: Context, path: String?, isCancelable: Boolean, isLocalPath: Boolean): FullScreenImageDialog {
            val bundle = Bundle()
            bundle.putString(BundleConstants.PATH, path)
            bundle.putBoolean(IS_CANCELABLE, isCancelable)
            bundle.putBoolean(IS_LOCAL_PATH, isLocalPath)
            val dialog = FullScreenImageDialog()
            dialog.arguments = bundle
            return dialog
        }
    }
}
