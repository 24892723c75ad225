package com.renbetix.smartpetrotracker.data

import java.io.File
import java.io.FileInputStream

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams the file in chunks and reports the percentage sent after each chunk, on the thread that
 * writes the request. The result of the upload comes through onFinish / onError.
 */
class ProgressRequestBody(private val file: File, private val callbacks: UploadCallbacks) : RequestBody() {

    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
        fun onError(errorMsg: String)
        fun onFinish(filePath: String)
    }

    override fun contentType(): MediaType? {
        return MediaType.parse("image/*")
    }

    override fun contentLength(): Long {
        return file.length()
    }

    override fun writeTo(sink: BufferedSink) {
        val fileLength = file.length()
        val buffer = ByteArray(BUFFER_SIZE)
        var uploaded = 0L
        FileInputStream(file).use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                sink.write(buffer, 0, read)
                uploaded += read
                callbacks.onProgressUpdate((100 * uploaded / fileLength).toInt())
                read = input.read(buffer)
            }
        }
    }

    companion object {
        private const val BUFFER_SIZE = 2048
    }
}
