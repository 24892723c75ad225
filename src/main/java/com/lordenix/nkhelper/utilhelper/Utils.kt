/*
 * Stateless Android helpers: date and time parsing and formatting through SimpleDateFormat and
 * Calendar, argument bundles for an alert dialog, intents for camera, gallery and email, a view
 * snapshot, a GPS check, HTML rendering, and day or hour to millisecond conversion. The object
 * holds no fields, and the date helpers build a fresh formatter or Calendar on each call. Parsing
 * helpers catch failures and return 0, null or the input string instead of throwing. The two
 * dialog-bundle overloads chain: the colored one fills the base bundle first, then adds two
 * colors.
 */
package com.lordenix.nkhelper.utilhelper

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.TextView
import com.lordenix.nkhelper.BundleConstants
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Utils {

    /**
     * Calendar.set(year, month, day) leaves hour, minute, second and millisecond untouched, so
     * this is day 1 of the current month at the current time of day, not midnight.
     */
    fun getMonthFirstDateInMillis(): Long {
        val selectedCal = Calendar.getInstance()
        selectedCal.set(selectedCal.get(Calendar.YEAR),
                selectedCal.get(Calendar.MONTH), 1)
        return selectedCal.timeInMillis
    }

    /**
     * getActualMaximum gives the length of the current month (for example 30 in April, 29 in a
     * leap February); the time of day is again kept from now.
     */
    fun getMonthLastDateInMillis(): Long {
        val selectedCal = Calendar.getInstance()
        selectedCal.set(selectedCal.get(Calendar.YEAR),
                selectedCal.get(Calendar.MONTH), selectedCal.getActualMaximum(Calendar.DAY_OF_MONTH))
        return selectedCal.timeInMillis
    }

    /**
     * arrayOf builds a new array on each call, so a caller can change it without affecting later
     * calls.
     */
    fun getFonts(): Array<String> {
        return arrayOf<String>("avenir_lt_light_45.ttf"
                , "avenir_lt_italic_light_45.ttf"
                , "avenir_lt_medium_65.ttf"
                , "avenir_lt_italic_medium_65.ttf"
                , "alvenir_lt_std_bold.otf"
                , "avenir_lt_italic_medium_85.ttf")
    }

    /**
     * Delegates to the five-argument overload for id, title, description and button texts, then
     * adds the two button colors under BundleConstants keys.
     */
    fun getAlertOptionDialogBundle(alertId: Int, title: String
                                   , description: String, btnPositiveText: String
                                   , btnNegativeText: String, btnPositiveColor: Int
                                   , btnNegativeColor: Int): Bundle {
        val bundle = getAlertOptionDialogBundle(alertId, title, description
                , btnPositiveText, btnNegativeText)
        bundle.putInt(BundleConstants.POSITIVE_BTN_COLOR, btnPositiveColor)
        bundle.putInt(BundleConstants.NEGATIVE_BTN_COLOR, btnNegativeColor)
        return bundle
    }

    fun getAlertOptionDialogBundle(alertId: Int, title: String
                                   , description: String, btnPositiveText: String
                                   , btnNegativeText: String): Bundle {
        val bundle = Bundle()
        bundle.putInt(BundleConstants.ID, alertId)
        bundle.putString(BundleConstants.TITLE, title)
        bundle.putString(BundleConstants.DESCRIPTION, description)
        bundle.putString(BundleConstants.POSITIVE_BTN_TEXT, btnPositiveText)
        bundle.putString(BundleConstants.NEGATIVE_BTN_TEXT, btnNegativeText)
        return bundle
    }

    @JvmOverloads
    fun getTimeInMillis(inDate: String, format: String = "MM/dd/yyyy hh:mm a"): Long {
        try {
            val dateFormat = SimpleDateFormat(format, Locale.US)
            val date = dateFormat.parse(inDate)
            return date.time
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
    }

    /**
     * 24-hour pattern with seconds, such as "03/14/2020 14:30:05", read in the device time zone;
     * failure returns 0.
     */
    fun getTimeInMillisByTime(inDate: String): Long {
        try {
            val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
            val date = dateFormat.parse(inDate)
            return date.time
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }

    }

    fun getMillisFromDateOnly(inDate: String, inFormat: String): Long {
        try {
            val dateFormat = SimpleDateFormat(inFormat, Locale.US)
            val date = dateFormat.parse(inDate)
            return date.time
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }

    }

    /**
     * SimpleDateFormat here takes no Locale, so month and day names follow the device locale,
     * unlike the helpers pinned to Locale.US.
     */
    fun millisToDate(millis: Long, outFormat: String): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        val simpleDateFormat = SimpleDateFormat(outFormat)
        return simpleDateFormat.format(calendar.time)
    }

    fun getDateToday(outFormat: String): String {
        val cal = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat(outFormat, Locale.US)
        return simpleDateFormat.format(cal.time)
    }

    /**
     * Only a ParseException leads to null.
     */
    fun getDateFromString(inDate: String, inFormat: String): Date? {
        val simpleDateFormat = SimpleDateFormat(inFormat, Locale.US)
        try {
            return simpleDateFormat.parse(inDate)

        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }


    fun setTextWithColon(tv: TextView) {
        tv.text = tv.text.toString() + ":"
    }

    /**
     * When isEng is false the colon goes in front of the existing text instead of after it.
     */
    fun setTextWithColon(tv: TextView, isEng: Boolean) {
        if (isEng)
            tv.text = tv.text.toString() + ":"
        else
            tv.text = ":" + tv.text.toString()
    }


    fun getDate(milliSeconds: Long, dateFormat: String): String {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat(dateFormat, Locale.US)

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds
        return formatter.format(calendar.time)
    }


    /**
     * The string is read as UTC; failure returns 0.
     */
    fun convertUtcToLocal(dateIn: String, inFormat: String): Long {
        val utcFormat = SimpleDateFormat(inFormat, Locale.ENGLISH)
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")

        try {
            val date = utcFormat.parse(dateIn)
            // Formatting and then parsing in the same device zone gives back the same instant, so
            // the result equals the UTC instant, minus any fields the pattern omits. Example with
            // a device at UTC+2: "12:00" parsed as UTC is 12:00Z, formatted locally as "14:00",
            // parsed locally back to 12:00Z.
            utcFormat.timeZone = TimeZone.getDefault()
            val localDate = utcFormat.parse(utcFormat.format(date))
            return localDate.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * If parsing fails the inner call returns 0, so the output is the epoch date rendered in the
     * device zone.
     */
    fun convertUtcToLocal(dateIn: String, inFormat: String, outFormat: String): String {
        return millisToDate(convertUtcToLocal(dateIn, inFormat), outFormat)
    }

    fun getLastDayOfMonth(time: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * month is Calendar's zero-based month. Setting day 1 first makes getActualMaximum measure the
     * target month: month 1 with year 2024 gives day 29. The time of day stays as now.
     */
    fun getMonthLastDateInMillis(month: Int, year: Int): Long {
        val selectedCal = Calendar.getInstance()
        selectedCal.set(year, month, 1)

        selectedCal.set(selectedCal.get(Calendar.YEAR),
                selectedCal.get(Calendar.MONTH), selectedCal.getActualMaximum(Calendar.DAY_OF_MONTH))
        return selectedCal.timeInMillis
    }

    /**
     * On a ParseException the input string is returned unchanged.
     */
    fun convertDateFormat(inDate: String, inFormat: String, outFormat: String): String {
        val inSDF = SimpleDateFormat(inFormat, Locale.US)
        try {
            val d = inSDF.parse(inDate)
            val outSDF = SimpleDateFormat(outFormat, Locale.US)
            return outSDF.format(d)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return inDate
    }

    /**
     * Reformats inDate from inFormat to outFormat and returns inDate unchanged if parsing fails,
     * the same steps as convertDateFormat.
     */
    fun dayDifferences(inDate: String, inFormat: String, outFormat: String): String {

        val inSDF = SimpleDateFormat(inFormat, Locale.US)
        try {
            val d = inSDF.parse(inDate)
            val outSDF = SimpleDateFormat(outFormat, Locale.US)
            return outSDF.format(d)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return inDate
    }

    /**
     * Bitmap.createBitmap throws when width or height is 0, so the view must already be laid out.
     */
    fun screenShot(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    fun cameraIntent(imageUri: Uri): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        return intent
    }

    /**
     * Inserts a new MediaStore image row and returns its URI, which cameraIntent passes as
     * EXTRA_OUTPUT for the camera to write into.
     */
    fun getCameraImageUri(context: Context): Uri {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "trackforce_picture")
        values.put(MediaStore.Images.Media.DESCRIPTION, "Photo from Camera")
        return context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    fun galleryIntent(): Intent {
        return Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    }

    /**
     * Only the GPS provider is checked; network location being on does not count.
     */
    fun checkProviderEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun getEmailIntent(emailTo: String, subject: String, body: String): Intent {
        // The mailto scheme limits the chooser to apps that handle email.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailTo, null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        return emailIntent
    }

    /**
     * FROM_HTML_MODE_LEGACY reproduces the old one-argument behaviour; NewApi is suppressed
     * because the SDK check guards the newer call.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    fun fromHtml(html: String): Spanned {
        val result: Spanned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            result = Html.fromHtml(html)
        }
        return result
    }

    /**
     * Converting to Long before multiplying avoids Int overflow: 30 days is 2,592,000,000 ms,
     * above Int.MAX_VALUE.
     */
    fun getMillisDaysOfN(days: Int): Long {
        val hours = days.toLong() * 24
        val minutes = hours * 60
        val sec = minutes * 60
        return sec * 1000
    }

    /**
     * For example, 2 hours becomes 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    fun getMillisHoursOfN(hours: Int): Long {
        val minutes = hours.toLong() * 60
        val sec = minutes * 60
        return sec * 1000
    }

}
