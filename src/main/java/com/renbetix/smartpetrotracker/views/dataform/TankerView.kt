/*
 * Renders one tanker entry of a data form, with stock, dip, capacity and tank number fields, a
 * tank type spinner, a photo and action buttons. loadData fills the fields from a Tanker and,
 * depending on view mode and whether a last reading exists, disables fields and shows earlier
 * values. getData reads them back into a new Tanker, turning the spinner index into a one-letter
 * type code through a table that mirrors loadData's. Button clicks go to a TankerCallBacks
 * listener along with a child position. Photo state is split between imageUri, the local file, and
 * imageUrl, the uploaded path, and validations checks both.
 */
package com.renbetix.smartpetrotracker.views.dataform

import android.content.Context
import android.net.Uri
import android.support.graphics.drawable.VectorDrawableCompat
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Tanker
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

import kotlinx.android.synthetic.main.view_tanker.view.*

import java.io.File

import kotlin.jvm.JvmOverloads

class TankerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private var tankerId = 1
    private var tankerName = "Tanker 1"

    private var isViewMode = false
    private var isTypeLocked = false
    /**
     * -1 means "not assigned yet"; getChildPosition then derives a value from the parent and
     * stores it here.
     */
    private var position = -1
    /**
     * Decides whether the add/remove button asks the listener to add or to remove a tanker.
     */
    private var isLastTanker = true
    private var listener: TankerCallBacks? = null
    var isDataLoaded = false
    /**
     * Server-side path of the photo, filled from the loaded Tanker or by onFileSuccess; null while
     * an upload is outstanding.
     */
    var imageUrl: String? = null
    var imageUri: Uri? = null
    var selectedTypePosition = -1
    var dataChangeListener: DataChangeListener? = null

    private var isInRecyclerView = true

    init {
        // Inflates with attachToRoot true so the synthetic child references resolve inside this
        // view; initViews touches those children, so it must run after this.
        LayoutInflater.from(context).inflate(R.layout.view_tanker, this, true)

        initViews()
    }

    private fun initViews() {
        // Only when isInRecyclerView is false does this view fill the spinner itself.
        if (!isInRecyclerView) {
            val adapter: ArrayAdapter<CharSequence> = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, context.resources.getStringArray(R.array.oil_types))
            tankTypeSpinner.adapter = adapter
        }

        // The entry starts collapsed; setTankerFieldsVisible(true, n) expands it.
        viewTankData.visibility = View.GONE
        iBtnFullScreen.visibility = View.GONE

        registerOnClickListeners()

        addDataChangeListeners()
    }

    /**
     * Only hides the add/remove button; disabling the inputs happens in loadData's view-mode
     * branch.
     */
    fun setViewMode(isViewMode: Boolean) {
        this.isViewMode = isViewMode
        if (isViewMode) {
            iBtnAddRemoveTank.visibility = View.GONE
        }
    }

    fun loadData(tanker: Tanker, isViewMode: Boolean) {
        this.isViewMode = isViewMode

        if (tanker.imageUri != null) {
            // tanker.imageUri holds a plain file path, so it is wrapped as a file Uri before Glide
            // loads it; getData stores Uri.path back, keeping the round trip consistent.
            imageUri = Uri.fromFile(File(tanker.imageUri!!))
            setImage(imageUri!!)
            imageUrl = tanker.image
            // A local photo with no server path means the upload never finished, so the retry
            // button is offered.
            if (imageUrl == null) {
                iBtnRetryUpload.visibility = View.VISIBLE
            } else {
                iBtnRetryUpload.visibility = View.GONE
            }
        } else {
            imageUri = null
            imvTank.setImageResource(0)
            iBtnFullScreen.visibility = View.GONE
            iBtnRetryUpload.visibility = View.GONE
        }
        // Runs for both branches, so imageUrl always ends up equal to tanker.image.
        imageUrl = tanker.image

        edtCurrentStock.setText(tanker.value)
        if (!isInRecyclerView) {
            // For example, type "V" selects index 2; any unknown or null code falls back to index
            // 0.
            when (tanker.tankerType) {
                "A" -> tankTypeSpinner.setSelection(0)
                "B" -> tankTypeSpinner.setSelection(1)
                "V" -> tankTypeSpinner.setSelection(2)
                "W" -> tankTypeSpinner.setSelection(3)
                "S" -> tankTypeSpinner.setSelection(4)
                "T" -> tankTypeSpinner.setSelection(5)
                "P" -> tankTypeSpinner.setSelection(6)
                "Q" -> tankTypeSpinner.setSelection(7)
                else -> tankTypeSpinner.setSelection(0)
            }
        }

        edtTankDip.setText(tanker.tankDipValue)
        edtTankCapacity.setText(tanker.tankCapacity)
        edtTankNo.setText(tanker.tankNo)
        // Stock received today shows the tanker's value, and "0" while it has none.
        edtStockReceivedToday.setText(if (tanker.todayReceivedStock.isNullOrEmpty()) "0" else tanker.todayReceivedStock)

        if (isViewMode) {
            iBtnRetryUpload.visibility = View.GONE
            iBtnAddRemoveTank.visibility = View.GONE
            iBtnAddTank.visibility = View.GONE
            tankTypeSpinner.isEnabled = false
            edtTankDip.isEnabled = false
            edtTankNo.isEnabled = false
            edtStockReceivedToday.isEnabled = false
            edtTankCapacity.isEnabled = false
            edtCurrentStock.isEnabled = false

            // setImage(String) leaves imageUri alone, so the local Uri loaded above stays
            // available to getData even when the server copy is shown.
            if (tanker.image != null) {
                setImage(tanker.image!!)
            } else {
                iBtnFullScreen.visibility = View.GONE
                imvTank.setImageResource(0)
            }
            iBtnTypeLock.visibility = View.GONE

        } else {
            isTypeLocked = tanker.isLockedType
            enableDisableTypeLock()
            // A null or empty lastReading is treated as a first visit: tank number, type and
            // capacity stay editable and the previous-value labels are hidden.
            if (tanker.lastReading == null || tanker.lastReading!!.isEmpty()) {
                tvLastDipValue.visibility = View.GONE
                tvLastTankCapacity.visibility = View.GONE
                tvPrevMonthStock.visibility = View.GONE
                tvStockReceivedOnLastVisit.visibility = View.GONE
                edtTankNo.isEnabled = true
                tankTypeSpinner.isEnabled = true
                iBtnTypeLock.isEnabled = true
                tvLastTankCapacity.visibility = View.GONE
                edtTankCapacity.isEnabled = true
            } else {
                tvLastDipValue.visibility = View.VISIBLE
                tvLastTankCapacity.visibility = View.VISIBLE
                tvPrevMonthStock.visibility = View.VISIBLE
                tvStockReceivedOnLastVisit.visibility = View.VISIBLE
                tvLastDipValue.text = context.getString(R.string.last_reading, tanker.lastTankerDipValue)
                tvPrevMonthStock.text = context.getString(R.string.last_reading, tanker.lastReading)
                tvLastTankCapacity.text = context.getString(R.string.last_reading, tanker.lastTankerCapacity)
                // On a repeat visit the capacity is prefilled from the last reading and then
                // locked, so the user cannot change it.
                edtTankCapacity.setText(tanker.lastTankerCapacity)
                tvStockReceivedOnLastVisit.text = context.getString(R.string.last_reading, tanker.lastVisitDayRecievedStock)
                edtTankNo.isEnabled = false
                tankTypeSpinner.isEnabled = false
                iBtnTypeLock.isEnabled = false
                tvLastTankCapacity.visibility = View.GONE
                edtTankCapacity.isEnabled = false
            }
        }
        // isDataLoaded becomes true only once every field has been filled.
        isDataLoaded = true
        addDataChangeListeners()
    }

    /**
     * Writes the raw values into the previous-value labels, without the last_reading formatting
     * that loadData applies.
     */
    fun loadLastData(tanker: Tanker) {
        tvLastTankCapacity.text = tanker.tankCapacity
        tvPrevMonthStock.text = tanker.value
        tvLastDipValue.text = tanker.tankDipValue
        tvStockReceivedOnLastVisit.text = tanker.todayReceivedStock
        tvLastTankNo.text = tanker.tankNo
    }

    /**
     * Stores a zero-based position; for example childPosition 3 gives position 2 and a title of
     * the tanker string followed by " 3".
     */
    fun setTankerFieldsVisible(visible: Boolean, childPosition: Int) {
        position = childPosition - 1
        if (visible) {
            viewTankData.visibility = View.VISIBLE
            isLastTanker = false
            tvTitle.text = "${context.getString(R.string.tanker)} $childPosition"
            addDataChangeListeners()

        } else {
            viewTankData.visibility = View.GONE
            isLastTanker = true
            tvTitle.text = context.getString(R.string.add_tanker)
        }
        // Clears the photo on every call, whether the entry is expanded or collapsed.
        imvTank.setImageResource(0)
    }

    fun setListener(listener: TankerCallBacks) {
        this.listener = listener
    }

    private fun registerOnClickListeners() {
        // Without a listener the click is ignored; otherwise the collapsed "add" entry requests a
        // new tanker and an expanded entry requests its own removal.
        iBtnAddRemoveTank.setOnClickListener {

            if (listener == null) {
                return@setOnClickListener
            }

            if (isLastTanker) {
                this@TankerView.listener!!.addTanker(getChildPosition())
            } else {
                this@TankerView.listener!!.removeTanker(getChildPosition())
            }
        }

        iBtnFullScreen.setOnClickListener {
            if (this@TankerView.listener == null) {
                return@setOnClickListener
            }
            this@TankerView.listener!!.clickedTankerItem(getChildPosition(), iBtnFullScreen.id, iBtnFullScreen)
        }

        iBtnAddTank.setOnClickListener {
            if (listener == null) {
                return@setOnClickListener
            }
            listener!!.clickedTankerItem(getChildPosition(), iBtnAddTank.id, iBtnAddTank)
        }

        iBtnRetryUpload.setOnClickListener {
            if (listener == null) {
                return@setOnClickListener
            }
            listener!!.clickedTankerItem(getChildPosition(), iBtnRetryUpload.id, iBtnRetryUpload)
        }

        // The lock toggles locally even with no listener; the listener, if any, is passed the
        // spinner's id and view rather than the button's.
        iBtnTypeLock.setOnClickListener {
            isTypeLocked = !isTypeLocked
            enableDisableTypeLock()
            listener?.clickedTankerItem(getChildPosition(), tankTypeSpinner.id, tankTypeSpinner)
        }
    }

    private fun addDataChangeListeners() {
    }

    private fun enableDisableTypeLock() {
        // The spinner's enabled state is the only record of the lock that getData reads back.
        tankTypeSpinner.isEnabled = !isTypeLocked
        if (isTypeLocked) {
            iBtnTypeLock.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_lock_open, null))
        } else {
            iBtnTypeLock.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_lock, null))
        }
    }

    /**
     * The first lookup is cached in position, so later changes to the parent's child count do not
     * change the result.
     */
    private fun getChildPosition(): Int {
        if (position == -1) {
            try {
                // Falls back to the last index in the parent layout
                position = (parent as LinearLayout).childCount - 1
            } catch (e: Exception) {
                // If the parent is not a LinearLayout, the cast throws and position stays -1,
                // which is then returned.
                e.printStackTrace()
            }
        }
        Log.d("Tanker", "Tanker position $position")
        return position
    }

    fun setImage(uri: Uri) {
        val requestOptions = RequestOptions()
        // A signature based on the current time gives every call a new Glide cache key, so a
        // re-taken photo at the same path is not served from cache.
        requestOptions.signature(ObjectKey(System.currentTimeMillis()))

        iBtnFullScreen.visibility = View.VISIBLE
        imageUri = uri
        Glide.with(context).load(uri).apply(requestOptions).into(imvTank)
    }

    private fun setImage(url: String) {
        imageUrl = url
        iBtnFullScreen.visibility = View.VISIBLE
        // The stored path is relative; the base image URL is prepended only for loading.
        Glide.with(context).load(AppConstants.BASE_URL_IMAGE + url).into(imvTank)
    }

    fun onFileUploadError() {
        iBtnRetryUpload.visibility = View.VISIBLE
    }

    /**
     * Recording the server path clears the condition that validations reports as "retry
     * uploading".
     */
    fun onFileSuccess(path: String) {
        imageUrl = path
        iBtnRetryUpload.visibility = View.GONE
    }

    /**
     * Returns an empty string when every check passes; each failed field gets its own error marker
     * and one line in the message.
     */
    fun validations(): String {
        var errorMessage = ""
        if (edtCurrentStock.text!!.isEmpty()) {
            errorMessage = context.getString(R.string.enter_tanker_reading)
            edtCurrentStock.error = context.getString(R.string.enter_tanker_reading)
        }
        if (edtTankCapacity.text!!.isEmpty()) {
            if (errorMessage.isNotEmpty()) {
                errorMessage += "\n"
            }
            val message = context.getString(R.string.add_tank_capacity)
            edtTankCapacity.error = message
            errorMessage += message
        }
        if (edtTankDip.text!!.isEmpty()) {
            if (errorMessage.isNotEmpty()) {
                errorMessage += "\n"
            }
            val message = context.getString(R.string.add_dip_reading)
            edtTankDip.error = message
            errorMessage += message
        }

        if (edtTankNo.text!!.isEmpty()) {
            if (errorMessage.isNotEmpty()) {
                errorMessage += "\n"
            }
            val message = context.getString(R.string.enter_tank_no)
            edtTankNo.error = message
            errorMessage += message
        }

        // A missing photo and a photo pending upload are exclusive cases, so at most one image
        // message is added.
        if (imageUri == null) {
            if (errorMessage.isNotEmpty()) {
                errorMessage += "\n"
            }
            errorMessage += context.getString(R.string.add_tanker_image)
        } else if (imageUrl == null) {
            if (errorMessage.isNotEmpty()) {
                errorMessage += "\n"
            }
            errorMessage += context.getString(R.string.retry_uploading_tanker_image)
        }

        if (errorMessage.isNotEmpty()) {
            // The prefix uses the one-based number; for example, position 2 produces the tanker
            // string followed by " 3" above the list of errors.
            errorMessage = context.getString(R.string.tanker) + " " + (getChildPosition() + 1) + "\n" + errorMessage
        }
        return errorMessage
    }

    fun getData(): Tanker {
        val tanker = Tanker()
        tanker.image = imageUrl

        tanker.latitude = ""
        tanker.longitude = ""
        if (imageUri != null) {
            tanker.imageUri = imageUri!!.path
        }

        tanker.tankCapacity = edtTankCapacity.text.toString()
        tanker.tankNo = edtTankNo.text.toString()
        tanker.todayReceivedStock = edtStockReceivedToday.text.toString()
        tanker.tankDipValue = edtTankDip.text.toString()
        tanker.value = edtCurrentStock.text.toString()
        // Any disabled spinner counts as locked, including one disabled by view mode or by an
        // existing last reading, not only by the lock button.
        tanker.isLockedType = !tankTypeSpinner.isEnabled

        if (tanker.todayReceivedStock!!.isEmpty()) {
            tanker.todayReceivedStock = "0"
        }

        // For example, index 3 gives "W"; -1 (no selection) or any index beyond 7 gives "A".
        val tankerType = when (tankTypeSpinner.selectedItemPosition) {
            0 -> "A"
            1 -> "B"
            2 -> "V"
            3 -> "W"
            4 -> "S"
            5 -> "T"
            6 -> "P"
            7 -> "Q"
            else -> "A"
        }

        tanker.tankerType = tankerType
        return tanker
    }

    interface DataChangeListener {
        fun onDataChangedItem(tankData: Tanker, position: Int)
    }

    interface TankerCallBacks {
        fun spinnerTankerItemSelected(id: Long, position: Int, valueSelected: String)
        fun addTanker(position: Int)
        fun clickedTankerItem(position: Int, viewId: Int, view: View)
        fun removeTanker(position: Int)
    }

    /**
     * Tank type codes, in the order of getData's table and R.array.oil_types. AGO is the code
     * of position 0.
     */
    companion object {
        const val AGO = "A"
        const val KERO = "B"
        const val VPOWER = "V"
        const val PREMIUM = "W"
        const val SUPER = "S"
        const val OTHER = "T"
        const val AUTO_KERO = "P"
        const val MOGAS = "Q"
    }
}
