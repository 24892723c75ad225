/*
 * Provides one dispenser (nozzle) entry of a data form as a custom FrameLayout that inflates its
 * own layout and keeps a reading, a measurement, type, unit and tanker spinners, a meter-reversed
 * checkbox and two photos. A host fills it with loadData, reads it back with getData and checks it
 * with validations, which rebuilds a Dispenser from the same fields loadData wrote. Each photo has
 * a local file Uri and a server path, and the entry is complete only when both exist; the host
 * reports upload results through the onFile… and onMeasurementFile… methods. Button taps are
 * forwarded to a DispenserCallBacks listener tagged with childPosition, which is computed lazily
 * from the parent LinearLayout or set by setDispenserFieldsVisible.
 */
package com.renbetix.smartpetrotracker.views.dataform

import android.content.Context
import android.net.Uri
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Dispenser
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

import java.io.File

import kotlin.jvm.JvmOverloads

class DispenserView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var iBtnAddRemoveDispenser: ImageButton
    private lateinit var iBtnAddImage: ImageButton
    private lateinit var viewDispenserData: LinearLayout
    private var dispenserId: Int = 1
    private var dispenserName: String = "Dispenser 1"
    private var isTypeLocked: Boolean = false
    private var isUnitNoLocked: Boolean = false
    private var isTankerNoLocked: Boolean = false
    /**
     * True while this view is the trailing "add" row, false once it shows a real entry; it decides
     * whether the add/remove button adds or removes.
     */
    private var isLastDispenser = true
    private lateinit var imvDispenser: ImageView
    private lateinit var iBtnFullScreen: ImageButton
    private lateinit var iBtnRetryUpload: ImageButton
    private lateinit var edtVal1: EditText
    private lateinit var edtMeasurement: EditText
    private lateinit var checkboxMeterReversed: CheckBox
    private lateinit var spUnitNo: AppCompatSpinner
    /**
     * Not read or written anywhere in this class.
     */
    var selectedTypePosition = -1

    private lateinit var tvTitle: TextView
    /**
     * Local file of the dispenser photo; paired with imageUrl, the server path, which stays null
     * until an upload succeeds.
     */
    var imageUri: Uri? = null
    var imageUrl: String? = null
    private var isViewMode: Boolean = false
    /**
     * Zero-based index of this entry, or -1 until childPosition derives it or
     * setDispenserFieldsVisible sets it.
     */
    private var position: Int = -1
    var dataChangeListener: DataChangeListener? = null
    /**
     * Filled in initViews from the same array given to spUnitNo, so spinner positions and indices
     * into this array always match.
     */
    private lateinit var unitList: Array<String>
    var measurementImageUri: Uri? = null
    var measurementImageUrl: String? = null

    init {
        // Inflation must come first, because initViews looks up the children of this layout with
        // findViewById.
        LayoutInflater.from(context).inflate(R.layout.view_dispenser, this, true)

        initViews()
    }

    private var listener: DispenserCallBacks? = null

    private fun addDataChangeListeners() {

    }

    /**
     * Only hides the add/remove button when view mode is turned on; passing false later does not
     * bring the button back.
     */
    fun setViewMode(isViewMode: Boolean) {
        this.isViewMode = isViewMode
        if (isViewMode) {
            iBtnAddRemoveDispenser.visibility = View.GONE
        }
    }

    private fun initViews() {
        iBtnAddRemoveDispenser = findViewById(R.id.iBtnAddRemoveDispenser)
        iBtnAddImage = findViewById(R.id.iBtnAddDispenser)
        iBtnFullScreen = findViewById(R.id.iBtnFullScreen)
        iBtnRetryUpload = findViewById(R.id.iBtnRetryUpload)
        imvDispenser = findViewById(R.id.imvDispenser)
        edtVal1 = findViewById(R.id.edtVal1)
        edtMeasurement = findViewById(R.id.edtMeasurement)
        checkboxMeterReversed = findViewById(R.id.checkboxMeterReversed)
        viewDispenserData = findViewById(R.id.viewDispenserData)
        spUnitNo = findViewById(R.id.spUnitNo)

        tvTitle = findViewById(R.id.tvTitle)
        // The order of this array must match the index mapping in loadData and getData, where
        // position 0..3 stands for A, V, S and P.
        val oilTypes = context.resources.getStringArray(R.array.oil_types_dispenser)
        val oilTypeAdapter: ArrayAdapter<String> = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, oilTypes)
        val oilTypeSpinner: AppCompatSpinner = findViewById(R.id.typeSpinner)
        oilTypeSpinner.adapter = oilTypeAdapter
        unitList = context.resources.getStringArray(R.array.dipenser_units)
        val unitAdapter: ArrayAdapter<String> = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, unitList)
        spUnitNo.adapter = unitAdapter

        // default make the view gone
        viewDispenserData.visibility = View.GONE
        iBtnFullScreen.visibility = View.GONE
        registerOnClickListeners()
    }

    /**
     * Restores every field from a stored Dispenser. In view mode it also hides all editing
     * controls; otherwise it restores the lock states and, if an earlier reading exists, forces
     * those locks on.
     */
    fun loadData(dispenser: Dispenser, isViewMode: Boolean) {
        this.isViewMode = isViewMode

        // The stored local path becomes a file Uri for preview. The retry button shows when a
        // local photo exists but has no server path yet, meaning its upload has not succeeded.
        if (dispenser.imageUri != null) {
            imageUri = Uri.fromFile(File(dispenser.imageUri!!))
            setImage(imageUri!!)
            imageUrl = dispenser.image
            if (imageUrl == null) {
                iBtnRetryUpload.visibility = View.VISIBLE
            } else {
                iBtnRetryUpload.visibility = View.GONE
            }
        } else {
            imageUri = null
            imvDispenser.setImageResource(0)
            iBtnRetryUpload.visibility = View.GONE
            iBtnFullScreen.visibility = View.GONE
        }
        // Reassigned here whatever the branch above did, so imageUrl always mirrors the stored
        // server path.
        imageUrl = dispenser.image
        // In view mode the server copy replaces the local preview, loaded through
        // setImage(String), which adds the image base URL.
        if (isViewMode) {
            if (dispenser.image != null) {
                setImage(dispenser.image!!)
            } else {
                imvDispenser.setImageResource(0)
                iBtnFullScreen.visibility = View.GONE
            }
        }

        if (dispenser.measurementImageUri != null) {
            measurementImageUri = Uri.fromFile(File(dispenser.measurementImageUri!!))
            setMeasurementImage(measurementImageUri!!)
            measurementImageUrl = dispenser.measurementImage
            if (measurementImageUrl == null) {
                findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement).visibility = View.GONE
            }
        } else {
            measurementImageUri = null
            findViewById<ImageView>(R.id.imvDispenserMeasurement).setImageResource(0)
            findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement).visibility = View.GONE
            findViewById<ImageButton>(R.id.iBtnFullScreenMeasurement).visibility = View.GONE
        }
        if (isViewMode) {
            if (dispenser.measurementImage != null) {
                setMeasurementImage(dispenser.measurementImage!!)
            } else {
                findViewById<ImageView>(R.id.imvDispenserMeasurement).setImageResource(0)
                findViewById<ImageButton>(R.id.iBtnFullScreenMeasurement).visibility = View.GONE
            }
        }
        // Set after the view-mode block, so it ends up equal to the stored value even though
        // setMeasurementImage(String) also writes it.
        measurementImageUrl = dispenser.measurementImage

        // Writes back into the passed Dispenser, so the caller's object also holds "" afterwards.
        if (dispenser.value == null) {
            dispenser.value = ""
        }
        edtVal1.setText(dispenser.value)

        // Reverses getData's mapping: "V", "S" and "P" go to positions 1, 2 and 3, while "A", null
        // or any other code keeps 0. The else branch only yields a value and leaves type at 0.
        var type = 0
        when (dispenser.dispenserType) {
            "V" -> type = 1
            "S" -> type = 2
            "P" -> type = 3
            else -> 0
        }
        // Linear search for the stored unit. With three units and a match on the second, unitPos
        // is 1; with no match the loop runs out at 3, which the check below resets to 0.
        var unitPos = 0
        for (i in unitList) {
            if (i == dispenser.unitNo) {
                break
            }
            unitPos++
        }
        if (unitPos >= unitList.size) {
            unitPos = 0
        }

        edtMeasurement.setText(dispenser.measurement)
        (findViewById<AppCompatSpinner>(R.id.typeSpinner)).setSelection(type)
        spUnitNo.setSelection(unitPos)
        // tankNumber is stored 1-based, so "3" selects position 2; an empty value selects the
        // first entry, and text that is not a number makes toInt throw NumberFormatException.
        if (dispenser.tankNumber.isNullOrEmpty()) {
            (findViewById<AppCompatSpinner>(R.id.spTankerNo)).setSelection(0)
        } else {
            (findViewById<AppCompatSpinner>(R.id.spTankerNo)).setSelection(dispenser.tankNumber!!.toInt() - 1)
        }

        // Only the value 1 checks the box; 0, null or any other number leaves it unchecked.
        checkboxMeterReversed.isChecked = (dispenser.meterReversed == 1)
        if (isViewMode) {
            iBtnAddRemoveDispenser.visibility = View.GONE
            iBtnRetryUpload.visibility = View.GONE
            iBtnAddImage.visibility = View.GONE
            findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement).visibility = View.GONE
            findViewById<ImageButton>(R.id.iBtnAddDispenserMeasurement).visibility = View.GONE
            findViewById<AppCompatSpinner>(R.id.typeSpinner).isEnabled = false
            spUnitNo.isEnabled = false
            edtMeasurement.isEnabled = false
            edtVal1.isEnabled = false
            checkboxMeterReversed.isEnabled = false
            findViewById<ImageButton>(R.id.iBtnTypeLock).visibility = View.GONE
            findViewById<ImageButton>(R.id.iBtnUnitNoLock).visibility = View.GONE
            findViewById<ImageButton>(R.id.iBtnTankerNoLock).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.view_tanker_number)).visibility = if (dispenser.tankNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
            (findViewById<TextView>(R.id.tv_tanker_number_label)).visibility = if (dispenser.tankNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
            findViewById<AppCompatSpinner>(R.id.spTankerNo).isEnabled = false
        } else {
            // In edit mode the saved lock flags are applied first, and each enableDisable… call
            // syncs its spinner and icon with the flag.
            isTypeLocked = dispenser.isLockedType
            isUnitNoLocked = dispenser.isLockedUnit
            isTankerNoLocked = dispenser.isLockedTankerNo
            enableDisableTypeLock()
            enableDisableUnitLock()
            enableDisableTankerNo()
            // An earlier reading means type and unit are fixed: both are forced locked and their
            // lock buttons disabled so the user cannot unlock them. The tanker number is fixed too
            // when an earlier tanker number exists.
            if (dispenser.lastReading.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tvLastDispenserReading).visibility = View.GONE
                findViewById<TextView>(R.id.tvLastMeasurement).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvLastDispenserReading).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvLastMeasurement).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvLastDispenserReading).text = context.getString(R.string.last_reading, dispenser.lastReading)
                findViewById<TextView>(R.id.tvLastMeasurement).text = context.getString(R.string.last_reading, dispenser.lastMeasurement)
                if (!dispenser.lastTankerNo.isNullOrEmpty()) {
                    isTankerNoLocked = true
                    enableDisableTankerNo()
                    findViewById<AppCompatSpinner>(R.id.spTankerNo).isEnabled = false
                    findViewById<ImageButton>(R.id.iBtnTankerNoLock).isEnabled = false
                }
                isTypeLocked = true
                isUnitNoLocked = true
                enableDisableTypeLock()
                enableDisableUnitLock()
                findViewById<ImageButton>(R.id.iBtnTypeLock).isEnabled = false
                findViewById<ImageButton>(R.id.iBtnUnitNoLock).isEnabled = false
            }
        }
    }

    /**
     * childPosition here is 1-based, so position becomes its zero-based form; for example 2 gives
     * position 1 and the title "… 2".
     */
    fun setDispenserFieldsVisible(visible: Boolean, childPosition: Int) {
        this.position = childPosition - 1
        if (visible) {
            viewDispenserData.visibility = View.VISIBLE
            isLastDispenser = false
            tvTitle.text = context.getString(R.string.dispenser_nozzle) + " " + childPosition.toString()
        } else {
            viewDispenserData.visibility = View.GONE
            isLastDispenser = true
            tvTitle.text = context.getString(R.string.add_dispenser_nozzle)
        }
    }

    fun setListener(listener: DispenserCallBacks) {
        this.listener = listener
    }

    /**
     * Every handler passes childPosition and a view id to the listener; a tap with no listener set
     * does nothing.
     */
    private fun registerOnClickListeners() {
        iBtnAddRemoveDispenser.setOnClickListener {
            if (listener != null) {
                // The trailing "add" row asks the host to add an entry, while a filled entry asks
                // it to remove itself.
                if (isLastDispenser) {
                    listener!!.addDispenser(childPosition)
                } else {
                    listener!!.removeDispenser(childPosition)
                }
            }
        }

        iBtnFullScreen.setOnClickListener {
            if (listener != null) {
                listener!!.clickedItem(childPosition, iBtnFullScreen.id, iBtnFullScreen)
            }
        }

        iBtnAddImage.setOnClickListener {
            if (listener != null) {
                listener!!.clickedItem(childPosition, iBtnAddImage.id, iBtnAddImage)
            }
        }

        iBtnRetryUpload.setOnClickListener {
            if (listener != null) {
                listener!!.clickedItem(childPosition, iBtnRetryUpload.id, iBtnRetryUpload)
            }
        }

        findViewById<ImageButton>(R.id.iBtnFullScreenMeasurement).setOnClickListener {
            if (listener != null) {
                listener!!.clickedItem(childPosition, findViewById<ImageButton>(R.id.iBtnFullScreenMeasurement).id, findViewById<ImageButton>(R.id.iBtnFullScreenMeasurement))
            }
        }
        findViewById<ImageButton>(R.id.iBtnAddDispenserMeasurement).setOnClickListener {
            if (listener != null) {
                listener!!.clickedItem(childPosition, findViewById<ImageButton>(R.id.iBtnAddDispenserMeasurement).id, findViewById<ImageButton>(R.id.iBtnAddDispenserMeasurement))
            }
        }
        findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement).setOnClickListener {
            if (listener != null) {
                listener!!.clickedItem(childPosition, findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement).id, findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement))
            }
        }

        // Lock toggles flip the flag and update the spinner before notifying; the id is the lock
        // button's, but the view passed is the spinner it controls.
        findViewById<ImageButton>(R.id.iBtnTypeLock).setOnClickListener {
            isTypeLocked = !isTypeLocked
            enableDisableTypeLock()
            listener?.clickedItem(childPosition, it.id, findViewById<AppCompatSpinner>(R.id.typeSpinner))
        }

        findViewById<ImageButton>(R.id.iBtnUnitNoLock).setOnClickListener {
            isUnitNoLocked = !isUnitNoLocked
            enableDisableUnitLock()
            listener?.clickedItem(childPosition, it.id, spUnitNo)
        }

        findViewById<ImageButton>(R.id.iBtnTankerNoLock).setOnClickListener {
            isTankerNoLocked = !isTankerNoLocked
            enableDisableTankerNo()
            listener?.clickedItem(childPosition, it.id, findViewById<AppCompatSpinner>(R.id.spTankerNo))
        }
    }

    /**
     * The spinner is enabled only while unlocked, and the icon follows the flag; unit and tanker
     * locks below follow the same pattern.
     */
    private fun enableDisableTypeLock() {
        findViewById<AppCompatSpinner>(R.id.typeSpinner).isEnabled = (!isTypeLocked)
        if (isTypeLocked) {
            findViewById<ImageButton>(R.id.iBtnTypeLock).setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_lock_open, null))
        } else {
            findViewById<ImageButton>(R.id.iBtnTypeLock).setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_lock, null))
        }
    }

    private fun enableDisableUnitLock() {
        spUnitNo.isEnabled = (!isUnitNoLocked)
        if (isUnitNoLocked) {
            findViewById<ImageButton>(R.id.iBtnUnitNoLock).setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_lock_open, null))
        } else {
            findViewById<ImageButton>(R.id.iBtnUnitNoLock).setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_lock, null))
        }
    }

    private fun enableDisableTankerNo() {
        findViewById<AppCompatSpinner>(R.id.spTankerNo).isEnabled = (!isTankerNoLocked)
        if (isTankerNoLocked) {
            findViewById<ImageButton>(R.id.iBtnTankerNoLock).setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_lock_open, null))
        } else {
            findViewById<ImageButton>(R.id.iBtnTankerNoLock).setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_lock, null))
        }
    }

    /**
     * Cached zero-based index. When still -1, it assumes this view is the last child of a
     * LinearLayout parent: with 4 children it yields 3.
     */
    val childPosition: Int
        get() {

            if (position == -1) {
                // If the parent is missing or not a LinearLayout, the cast fails, the exception is
                // only printed, and -1 is returned and retried on the next read.
                try {
                    position = (parent as LinearLayout).childCount - 1
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Log.d("Dispenser", "Dispenser position $position")
            return position
        }

    /**
     * Shows a local photo and records it as imageUri; it also reveals the full-screen button.
     */
    fun setImage(uri: Uri) {
        val requestOptions = RequestOptions()
        // A new time-based signature on each call gives Glide a fresh cache key, so a photo
        // rewritten to the same file path is reloaded rather than served from cache.
        requestOptions.signature(ObjectKey(System.currentTimeMillis()))
        iBtnFullScreen.visibility = View.VISIBLE
        imageUri = uri
        Glide.with(context)
                .load(uri)
                .apply(requestOptions)
                .into(imvDispenser)
    }

    /**
     * The url is a server path relative to AppConstants.BASE_URL_IMAGE; only imageUrl is set, and
     * imageUri is left as it was.
     */
    fun setImage(url: String) {
        imageUrl = url
        iBtnFullScreen.visibility = View.VISIBLE
        Glide.with(context).load(AppConstants.BASE_URL_IMAGE + url).into(imvDispenser)
    }

    /**
     * Shows the retry button so the user can ask the listener for a new upload; imageUrl stays
     * null, so validations keeps reporting it.
     */
    fun onFileUploadError() {
        iBtnRetryUpload.visibility = View.VISIBLE
    }

    /**
     * Storing the server path is what lets validations accept the dispenser photo.
     */
    fun onFileSuccess(path: String) {
        imageUrl = path
        iBtnRetryUpload.visibility = View.GONE
    }

    /**
     * Same as setImage(Uri), but for the measurement photo and its own views.
     */
    fun setMeasurementImage(uri: Uri) {
        val requestOptions = RequestOptions()
        requestOptions.signature(ObjectKey(System.currentTimeMillis()))
        findViewById<ImageButton>(R.id.iBtnFullScreenMeasurement).visibility = View.VISIBLE
        measurementImageUri = uri
        Glide.with(context)
                .load(uri)
                .apply(requestOptions)
                .into(findViewById<ImageView>(R.id.imvDispenserMeasurement))
    }

    fun setMeasurementImage(url: String) {
        measurementImageUrl = url
        findViewById<ImageButton>(R.id.iBtnFullScreenMeasurement).visibility = View.VISIBLE
        Glide.with(context).load(AppConstants.BASE_URL_IMAGE + url).into(findViewById<ImageView>(R.id.imvDispenserMeasurement))
    }

    /**
     * Measurement counterpart of onFileUploadError.
     */
    fun onMeasurementFileUploadError() {
        findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement).visibility = View.VISIBLE
    }

    /**
     * Measurement counterpart of onFileSuccess.
     */
    fun onMeasurementFileUploadSuccess(path: String) {
        measurementImageUrl = path
        findViewById<ImageButton>(R.id.iBtnRetryUploadMeasurement).visibility = View.GONE
    }

    /**
     * Builds a new Dispenser from the current widget state, the inverse of loadData.
     */
    fun getData(): Dispenser {
        val dispenserData = Dispenser()
        dispenserData.image = imageUrl
        dispenserData.latitude = ""
        dispenserData.longitude = ""
        // Uri.path turns the file Uri back into the plain path that loadData wraps in a File
        // again.
        dispenserData.imageUri = imageUri?.path
        dispenserData.measurementImageUri = measurementImageUri?.path
        dispenserData.measurementImage = measurementImageUrl
        dispenserData.measurement = edtMeasurement.text.toString()
        // The spinner position indexes unitList directly, which works because both come from the
        // same array.
        dispenserData.unitNo = unitList[spUnitNo.selectedItemPosition]
        // Position to type code, the reverse of loadData: position 2 gives "S", and any position
        // outside 0..3 falls back to "A".
        val type = when ((findViewById<AppCompatSpinner>(R.id.typeSpinner)).selectedItemPosition) {
            0 -> "A"
            1 -> "V"
            2 -> "S"
            3 -> "P"
            else -> "A"
        }

        dispenserData.dispenserType = type
        dispenserData.value = edtVal1.text.toString()
        dispenserData.meterReversed = if (checkboxMeterReversed.isChecked) 1 else 0
        // 1-based, as loadData reads it back.
        dispenserData.tankNumber = (findViewById<AppCompatSpinner>(R.id.spTankerNo).selectedItemPosition + 1).toString()
        // Lock flags are saved so that loadData can restore them in edit mode.
        dispenserData.isLockedType = isTypeLocked
        dispenserData.isLockedUnit = isUnitNoLocked
        dispenserData.isLockedTankerNo = isTankerNoLocked
        return dispenserData
    }

    /**
     * Returns "" when the entry is complete; otherwise it returns one message per problem, joined
     * by newlines and headed by the entry number.
     */
    fun validations(): String {
        var error = ""
        // Empty text fields also get an inline error on the field itself; image problems appear
        // only in the returned text.
        if (edtVal1.text.isEmpty()) {
            error = context.getString(R.string.enter_dispenser_reading)
            edtVal1.error = error
        }
        if (edtMeasurement.text.isEmpty()) {
            if (error.isNotEmpty()) {
                error = "$error\n"
            }
            error += context.getString(R.string.enter_measurement_value)
            edtMeasurement.error = context.getString(R.string.enter_measurement_value)
        }
        // A missing local photo asks the user to add one; a local photo without a server path asks
        // for a retry of the upload instead.
        if (imageUri == null) {
            if (error.isNotEmpty()) {
                error = "$error\n"
            }
            error += context.getString(R.string.add_dispenser_image)
        } else if (imageUrl == null) {
            if (error.isNotEmpty()) {
                error = "$error\n"
            }
            error += context.getString(R.string.retry_uploading_dispenser_image)
        }

        if (measurementImageUri == null) {
            if (error.isNotEmpty()) {
                error = "$error\n"
            }
            error += context.getString(R.string.add_dispenser_measurement_image)
        } else if (measurementImageUrl == null) {
            if (error.isNotEmpty()) {
                error = "$error\n"
            }
            error += context.getString(R.string.retry_uploading_dispenser_measurement_image)
        }
        if (error.isNotEmpty()) {
            // The heading uses the 1-based number, so the entry at position 0 is reported under
            // the dispenser label followed by 1.
            error = context.getString(R.string.dispenser) + " " + (childPosition + 1) + "\n" + error
        }
        return error
    }


    //Callbacks for listener
    interface DispenserCallBacks {
        /**
         * position is the zero-based childPosition of the entry that raised the call.
         */
        fun removeDispenser(position: Int)
        fun addDispenser(position: Int)
        /**
         * viewId is the id of the tapped button; view is that button, or for lock toggles the
         * spinner the lock controls.
         */
        fun clickedItem(position: Int, viewId: Int, view: View)
        fun spinnerDispenserItemSelected(id: Int, position: Int, valueSelected: String)
    }


    interface DataChangeListener {
        /**
         * Receives a rebuilt Dispenser together with the position of its entry.
         */
        fun onDataChangedItem(dispenserData: Dispenser, position: Int)
    }
}
