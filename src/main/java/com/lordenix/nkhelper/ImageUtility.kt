package com.lordenix.nkhelper

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.lordenix.nkhelper.ui.DialogImagePickerFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Bitmap and file work for picked and captured images. Images are saved as JPEG files under the
 * app's external pictures folder and returned as file Uris.
 */
object ImageUtility {
    private const val MAX_IMAGE_SIZE = 1024
    private const val JPEG_QUALITY = 90

    /**
     * The picked image's Uri; without one, the camera file that DialogImagePickerFragment writes to
     * externalCacheDir.
     */
    fun getFileUri(context: Context, data: Intent?): Uri {
        if (data != null && data.data != null) {
            return data.data!!
        }
        return FileProvider.getUriForFile(context, "com.renbetix.smartpetrotracker.provider", DialogImagePickerFragment.cameraFile(context))
    }

    /**
     * A file Uri deletes its file, any other Uri goes through the content resolver.
     */
    fun deleteFile(context: Context, uri: Uri?) {
        if (uri == null) return
        try {
            if (ContentResolver.SCHEME_FILE == uri.scheme) {
                File(uri.path!!).delete()
            } else {
                context.contentResolver.delete(uri, null, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scales down so the longer side is at most MAX_IMAGE_SIZE, keeping the aspect ratio; a smaller
     * bitmap is returned as it is.
     */
    fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val longerSide = Math.max(bitmap.width, bitmap.height)
        if (longerSide <= MAX_IMAGE_SIZE) return bitmap
        val ratio = MAX_IMAGE_SIZE.toFloat() / longerSide
        val width = Math.max(1, Math.round(bitmap.width * ratio))
        val height = Math.max(1, Math.round(bitmap.height * ratio))
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    fun saveImageToSubDirectory(context: Context, bitmap: Bitmap, fileName: String, dirName: String, subDirName: String): Uri? {
        return saveImage(File(getPicturesDir(context), dirName + File.separator + subDirName), fileName, bitmap)
    }

    fun saveImageToSDCard(context: Context, bitmap: Bitmap, fileName: String, dirName: String): Uri? {
        return saveImage(File(getPicturesDir(context), dirName), fileName, bitmap)
    }

    fun createRotatedBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun createRotatedBitmap(bitmap: Bitmap, degrees: Int): Bitmap = createRotatedBitmap(bitmap, degrees.toFloat())

    /**
     * Mirrors the bitmap left to right.
     */
    fun flip(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.preScale(-1f, 1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * The rotation in degrees (0, 90, 180 or 270) that shows the image upright. A content Uri is
     * asked for its MediaStore orientation; otherwise the path (or the file Uri's path) is read for
     * its EXIF orientation. 0 when neither can be read.
     */
    fun getImageOrientation(context: Context?, uri: Uri?, path: String?): Int {
        try {
            if (path == null && uri != null && ContentResolver.SCHEME_CONTENT == uri.scheme) {
                val cursor = context?.contentResolver?.query(uri,
                        arrayOf(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null) ?: return 0
                cursor.use {
                    return if (it.moveToFirst()) it.getInt(0) else 0
                }
            }
            val filePath = path ?: uri?.path ?: return 0
            val orientation = ExifInterface(filePath)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    private fun getPicturesDir(context: Context): File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    /**
     * Writes the bitmap as JPEG, replacing a file of the same name; null when it cannot be written.
     */
    private fun saveImage(dir: File, fileName: String, bitmap: Bitmap): Uri? {
        if (!dir.exists() && !dir.mkdirs()) return null
        val file = File(dir, fileName)
        try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return Uri.fromFile(file)
    }
}
