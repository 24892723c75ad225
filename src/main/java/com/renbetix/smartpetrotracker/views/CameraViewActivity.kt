/*
 * Takes a front-camera photo, shows it full screen, and returns its URI to the caller. The camera
 * runs between onStart and onStop. It is also stopped after each capture and restarted on retake.
 * Done sends imageUri back as the result data.
 */
package com.renbetix.smartpetrotracker.views

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.views.base.AppBaseActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.lordenix.nkhelper.ImageUtility
import io.fotoapparat.Fotoapparat
import io.fotoapparat.log.fileLogger
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.selector.front
import kotlinx.android.synthetic.main.activity_camera_view.*

class CameraViewActivity : AppBaseActivity() {

    // Assigned in onCreate, which runs before onStart first starts it.
    lateinit var fotoapparat: Fotoapparat
    // Stays null until a capture succeeds; Done returns whatever it holds, so pressing Done before
    // any capture gives a result with no data.
    var imageUri: Uri? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_view)
        connectionCheckEnabled = false
        // Previews from the front lens with center crop, logs to logcat and to a file, and ignores
        // camera errors through an empty callback.
        fotoapparat = Fotoapparat(
                context = this,
                view = camera_view,
                scaleType = ScaleType.CenterCrop,
                lensPosition = front(),
                logger = loggers(
                        logcat(),
                        fileLogger(this)
                ),
                cameraErrorCallback = {}
        )
        registerOnClickListeners()
    }

    override fun registerOnClickListeners() {
        super.registerOnClickListeners()
        iBtnCapture.setOnClickListener {
            val photoResult = fotoapparat
                    .takePicture()

            // scaled(1f) keeps the full resolution, and the bitmap arrives asynchronously in
            // whenAvailable.
            photoResult
                    .toBitmap(scaled(1f))
                    .whenAvailable { bitmapPhoto ->
                        if (bitmapPhoto == null) {
                            // On a null result the camera keeps running and the layout is
                            // unchanged, so the user can simply try again.
                            Log.e("CameraView", "Couldn't capture photo.")
                            return@whenAvailable
                        }
                        // The front-lens capture is turned back by its reported rotation and
                        // mirrored before it is shown or returned.
                        val rotation = bitmapPhoto!!.rotationDegrees
                        var image = bitmapPhoto!!.bitmap
                        imageUri = ImageUtility.saveImageToSDCard(this, bitmapPhoto.bitmap, "selfie.jpg", AppConstants.APP_DIR_NAME)
                        var rotatedImage = ImageUtility.createRotatedBitmap(image, -rotation.toFloat())
                        rotatedImage = ImageUtility.flip(rotatedImage)
                        // Saving under the same file name replaces imageUri with the rotated and
                        // mirrored copy.
                        imageUri = ImageUtility.saveImageToSDCard(this, rotatedImage, "selfie.jpg", AppConstants.APP_DIR_NAME)

                        // Stopping here freezes the camera while the captured image is reviewed;
                        // Retake restarts it.
                        fotoapparat.stop()
                        viewImageCaptured!!.visibility = View.VISIBLE
                        cardViewCapture!!.visibility = View.GONE
                        val options = RequestOptions()
                        // A timestamp signature gives each load a new Glide cache key, so a
                        // rewritten selfie.jpg at an unchanged URI is not served from cache.
                        options.signature(ObjectKey(System.currentTimeMillis()))
                        Glide.with(this).load(imageUri).apply(options).into(imvFullScreen)
                    }
        }

        iBtnDone.setOnClickListener {
            val intent = Intent()
            intent.data = imageUri
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        iBtnCancel.setOnClickListener {
            // Retake restores the preview layout and restarts the camera that capture stopped.
            viewImageCaptured.visibility = View.GONE
            cardViewCapture.visibility = View.VISIBLE
            fotoapparat.start()
        }

        btnCancel.setOnClickListener {
            // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
            finish()
        }


    }

    override fun onStart() {
        super.onStart()
        fotoapparat.start()
    }

    override fun onStop() {
        super.onStop()
        fotoapparat.stop()
    }


}
