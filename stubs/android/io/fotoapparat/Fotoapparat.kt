// Stand-in for the Fotoapparat camera library (not served here): a plain device whose picture is a
// bitmap of the preview view's size.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPosition
import io.fotoapparat.view.CameraView

/**
 * The stand-in camera never fails, so cameraErrorCallback is not called.
 */
class Fotoapparat(
        context: Context,
        private val view: CameraView,
        scaleType: ScaleType,
        lensPosition: LensPosition,
        private val logger: Logger,
        cameraErrorCallback: (Exception) -> Unit
) {
    private var started = false

    fun start() {
        started = true
        logger.log("Camera started")
    }

    fun stop() {
        started = false
        logger.log("Camera stopped")
    }

    /**
     * A plain grey picture of the view's size (at least 1x1), or none while the camera is stopped.
     */
    fun takePicture(): PhotoResult {
        logger.log("Taking picture")
        if (!started) return PhotoResult(null)
        val bitmap = Bitmap.createBitmap(Math.max(view.width, 1), Math.max(view.height, 1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        return PhotoResult(bitmap)
    }
}
