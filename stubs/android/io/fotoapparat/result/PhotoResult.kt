// Stand-in for Fotoapparat's picture results (see io.fotoapparat.Fotoapparat).
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Size

class PhotoResult internal constructor(private val bitmap: Bitmap?) {
    /**
     * The picture scaled to the size the transformer gives (at least 1x1).
     */
    fun toBitmap(transformer: (Size) -> Size): PendingResult<BitmapPhoto> {
        val photo = bitmap?.let {
            val size = transformer(Size(it.width, it.height))
            BitmapPhoto(Bitmap.createScaledBitmap(it, Math.max(size.width, 1), Math.max(size.height, 1), true), 0)
        }
        return PendingResult(photo)
    }
}

class PendingResult<T> internal constructor(private val result: T?) {
    /**
     * Calls back on the main thread, with null when there is no picture.
     */
    fun whenAvailable(callback: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)
