// Stand-in for Fotoapparat's loggers (see io.fotoapparat.Fotoapparat): the camera's messages go to
// logcat and to a file.
package io.fotoapparat.log

import android.content.Context
import android.util.Log
import java.io.File

fun interface Logger {
    fun log(message: String)
}

fun loggers(vararg loggers: Logger) = Logger { message -> loggers.forEach { it.log(message) } }

fun logcat() = Logger { message -> Log.d("Fotoapparat", message) }

/**
 * Appends to fotoapparat.log in the app's external files folder (its files folder when there is none).
 */
fun fileLogger(context: Context): Logger {
    val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "fotoapparat.log")
    return Logger { message -> file.appendText(message + "\n") }
}
