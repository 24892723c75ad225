/*
 * Presents a bottom sheet grid of image source options, reports the chosen one to a listener, and
 * provides static helpers for a camera capture intent and for resolving the resulting file path.
 * newInstance stores the listener in a companion field shared by every instance, and may pass a
 * MediaItem list under "items"; without it, onViewCreated builds default camera and gallery
 * entries. A tap on an item calls the listener, with a gallery ACTION_PICK intent for the gallery
 * or a null intent for the camera, and then dismisses the sheet. cameraIntentView sets outFile,
 * which getFilePath later reads back for SRC_CAMERA results.
 */
package com.lordenix.nkhelper.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.FileProvider
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import com.lordenix.nkhelper.ImageUtility
import com.lordenix.nkhelper.MediaItem
import com.lordenix.nkhelper.R
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter
import java.io.File
import java.util.ArrayList

/**
 * Bottom sheet that lets the user choose where to pick an image from.
 */
class DialogImagePickerFragment : BottomSheetDialogFragment(), View.OnClickListener {
    private lateinit var rvMediaOptions: RecyclerView
    private lateinit var closeBtn: ImageButton
    /**
     * Null until initAdapter runs in onViewCreated; addMediaItem checks it, so items added earlier
     * only change the list.
     */
    internal var mAdapter: FilePickerAdapter? = null
    /**
     * Stays null if the insert fails, in which case the let in onDestroyView skips the delete.
     */
    private var imageUri: Uri? = null
    var slideView: View? = null
    var localContext: Context? = null
    /**
     * Replaced by the "items" list whenever arguments exist, otherwise filled with the two
     * defaults.
     */
    private var mediaItems: MutableList<MediaItem>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Both window changes are made before the layout is inflated.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#80000000")))
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)



        return inflater.inflate(R.layout.dialog_select_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvMediaOptions = view.findViewById(R.id.rvMediaOptions)
        closeBtn = view.findViewById(R.id.closeBtn)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "trackforce_picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "Photo from Camera")
        // Inserts a new MediaStore image row every time the view is created, before any option is
        // chosen; onDestroyView deletes it again.
        imageUri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        if (arguments != null) {
            // getParcelableArrayList returns null if the bundle has no "items" key.
            mediaItems = arguments!!.getParcelableArrayList<MediaItem>("items")
        } else {
            //Default options Camera and Gallery
            mediaItems!!.add(MediaItem(R.drawable.ic_camera, getString(R.string.camera), SRC_CAMERA))
            mediaItems!!.add(MediaItem(R.drawable.ic_photo_library, getString(R.string.gallery), SRC_GALLERY))
        }
        initAdapter()
        closeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
    }

    override fun onDestroyView() {
        imageUri?.let { activity!!.contentResolver.delete(it, null, null) }
        super.onDestroyView()
    }

    public override fun onStart() {
        super.onStart()
    }

    /**
     * notifyDataSetChanged redraws every cell, since the new position is not passed to the
     * adapter.
     */
    fun addMediaItem(mediaItem: MediaItem) {
        mediaItems!!.add(mediaItem)
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    fun removeMediaItem(index: Int) {

    }


    protected fun initAdapter() {
        mAdapter = FilePickerAdapter(activity!!, mediaItems!!)
        // Three options per row.
        rvMediaOptions.setLayoutManager(GridLayoutManager(activity, 3))
        rvMediaOptions.setAdapter(mAdapter)

        mAdapter!!.setItemClickListener(object : RecyclerBaseAdapter.RecyclerViewItemSelectedListener {
            // Only SRC_CAMERA and SRC_GALLERY reach the listener; any other id, such as SRC_BROWS
            // or SRC_VIDEO_GALLERY, just dismisses the sheet.
            override fun onItemClicked(position: Int, id: Int, data: Any) {
                val item = data as MediaItem
                if (item.id == SRC_CAMERA) {
                    // The listener is whichever one the latest newInstance call stored, and the
                    // empty string is the single permission argument.
                    filePickerOptionListener!!.selectedFileOption(null, SRC_CAMERA, "")
                } else if (item.id == SRC_GALLERY) {
                    filePickerOptionListener!!.selectedFileOption(galleryIntent(), SRC_GALLERY, "")
                }
                this@DialogImagePickerFragment.dismiss()
            }
        })


    }


    /**
     * The when has no real branch, so any click routed here dismisses the sheet.
     */
    override fun onClick(view: View) {
        when (view.id) {
            else -> {
            }
        }
        dismiss()
    }

    interface FilePickerOptionListener {
        /**
         * optionSelected is one of the SRC_ codes; intent is null for the camera.
         */
        fun selectedFileOption(intent: Intent?, optionSelected: Int, vararg permission: String)
    }

    private fun galleryIntent(): Intent {
        return Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    }

    private fun browserIntent(): Intent {
        // Accepts content of any MIME type.
        return Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    companion object {

        /**
         * Used both as MediaItem ids and as request codes in getFilePath.
         */
        val SRC_CAMERA = 11
        val SRC_GALLERY = 12
        val SRC_BROWS = 13
        val SRC_VIDEO_GALLERY = 14
        /**
         * A companion field, so a second newInstance call replaces the listener for every existing
         * instance.
         */
        private var filePickerOptionListener: FilePickerOptionListener? = null
        private const val theme = 0

        /**
         * Set by cameraIntentView and read by getFilePath; being static, it survives across
         * fragment instances within one process.
         */
        var outFile: File? = null

        /**
         * The one file every camera capture is written to, in externalCacheDir.
         */
        fun cameraFile(context: Context) = File(context.externalCacheDir, "image")

        fun newInstance(imagePickerListener: FilePickerOptionListener): DialogImagePickerFragment {
            filePickerOptionListener = imagePickerListener
            return DialogImagePickerFragment()
        }

        /**
         * The list goes under "items", the key onViewCreated reads.
         */
        fun newInstance(imagePickerListener: FilePickerOptionListener, mediaItems: ArrayList<MediaItem>): DialogImagePickerFragment {
            filePickerOptionListener = imagePickerListener
            val f = DialogImagePickerFragment()
            val args = Bundle()
            args.putParcelableArrayList("items", mediaItems)
            f.arguments = args
            return f
        }


        /**
         * Every call points outFile at the same cameraFile, so each capture overwrites the
         * previous one; the camera app receives a FileProvider content URI for it as EXTRA_OUTPUT,
         * and the grant flags let it write there.
         */
        fun cameraIntentView(pContext: Context): Intent {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            outFile = cameraFile(pContext)
            // Assigning flags replaces any existing ones, and addFlags then adds write access
            // alongside read.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(pContext, "com.renbetix.smartpetrotracker.provider", outFile!!))
            return intent
        }

        fun createImageFile(context: Context): File? {
            try {
                // createTempFile appends a unique part to "image", so each call yields a new .jpg
                // in cacheDir; any exception gives null.
                return File.createTempFile("image", ".jpg", context.cacheDir)
            } catch (e: Exception) {
                return null
            }

        }

        /**
         * method to get path of file
         *
         * @param pContext contains the current Context of the application.
         * @return filePath
         */
        fun getFilePath(pContext: Context, requestCode: Int, resultCode: Int, data: Intent?): String {
            try {
                // This runs before the request-code checks, so if getFileUri throws, a camera
                // result also ends up as "".
                val uri = ImageUtility.getFileUri(pContext, data)
                // a camera capture is stored in outFile
                if (requestCode == SRC_CAMERA) {
                    // outFile is set only by cameraIntentView; if that has not run in this
                    // process, the fixed camera file it names is returned.
                    return (outFile ?: cameraFile(pContext)).absolutePath
                }
                // a gallery pick is the file behind the picked media entry
                if (requestCode == SRC_GALLERY) {
                    // The query asks for the DATA column only; a null cursor or an empty result
                    // falls through to "", and use closes the cursor.
                    pContext.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                        if (it.moveToFirst()) return it.getString(0) ?: ""
                    }
                }
            } catch (e: Exception) {
                // The error is only printed; the method still returns "".
                e.printStackTrace()
            }

            // Every other request, and every failure, yields an empty string.
            return ""
        }
    }

}
