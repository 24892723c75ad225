/*
 * Drives a RecyclerView form for entering site readings, where each SiteDataObject in mDataList
 * becomes a tank, dispenser, prices, stock or signed-document row according to its FormViewType.
 * getItemViewType turns that FormViewType into one of the adapter's int codes, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills the row through one load method per
 * kind. Data also flows back: the text watchers, spinner listeners and check listeners write
 * straight into the SiteDataObject at the holder's current adapter position, so getData hands back
 * the edited list. Add, view and retry taps go to DataModifyListener or to the base adapter's item
 * listener, and isEditMode decides what is editable and which buttons show.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.DataModifyListener
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.FormViewType
import com.renbetix.smartpetrotracker.data.SignedDocObject
import com.renbetix.smartpetrotracker.data.SiteDataObject
import com.renbetix.smartpetrotracker.views.dataform.DispenserView
import com.renbetix.smartpetrotracker.views.dataform.TankerView
import com.renbetix.smartpetrotracker.views.dataform.ViewAddReadingDataFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter

/**
 * The constructor arguments are stored in the base class fields mDataList and mContext in init,
 * and isEditMode is read on every bind. Changing isEditMode therefore only affects rows bound
 * afterwards.
 */
class AddReadingAdapter(
    context: Context,
    items: MutableList<SiteDataObject>,
    var isEditMode: Boolean,
    listener: ViewAddReadingDataFragment,
    dataModifyListener: DataModifyListener
) : RecyclerBaseAdapter<SiteDataObject, RecyclerView.ViewHolder>() {

    /**
     * Int view-type codes returned by getItemViewType and tested in onCreateViewHolder. Each of
     * the four named FormViewType kinds maps to one code, and every other kind gets OTHER_VIEW,
     * which inflates the signed-document row. The codes only need to differ from each other.
     */
    var TANK_VIEW = 0
    val DISPENSER_VIEW = 1
    val PRICES_VIEW = 3
    val OTHER_VIEW = 2
    val STOCK_VIEW = 5

    /**
     * Option arrays read from resources in init. tankTypes fills the tank type spinner. The
     * dispenser listeners index dispenserTypes, dispenserUnits and tankerNumbers with the
     * spinner's selected index, so each array's order must match the entries of its spinner.
     */
    var tankTypes: Array<String>
    var dispenserTypes: Array<String>
    var dispenserUnits: Array<String>
    var tankerNumbers: Array<String>
    /**
     * Adapter position of the tank placeholder row, the row whose tank is null, or -1 until one is
     * set. Dispenser rows derive both their display number and their list index from it, so it has
     * to hold the right value before dispenser rows are bound or edited.
     */
    var lastTankPosition = -1

    /**
     * Fragment that receives row callbacks. It is also stored as both the tank and the dispenser
     * callback, so the fragment type must implement TankerView.TankerCallBacks and
     * DispenserView.DispenserCallBacks.
     */
    var listener: ViewAddReadingDataFragment?
    var modifyListener: DataModifyListener?

    var listenerTankCallback: TankerView.TankerCallBacks?
    var listenerDispenserCallback: DispenserView.DispenserCallBacks?


    init {
        // The base class fields are set first, because each resource lookup below goes through
        // mContext!! and needs the context assigned here.
        this.mDataList = items
        this.mContext = context
        this.listener = listener
        this.modifyListener = dataModifyListener
        // The same fragment object is handed to every TankerView and DispenserView created in
        // onCreateViewHolder.
        listenerTankCallback = listener
        listenerDispenserCallback = listener

        tankTypes = mContext!!.resources.getStringArray(R.array.oil_types)
        dispenserTypes = mContext!!.resources.getStringArray(R.array.oil_types_dispenser)
        dispenserUnits = mContext!!.resources.getStringArray(R.array.dipenser_units)
        tankerNumbers = mContext!!.resources.getStringArray(R.array.tanker_number_arr)
    }

    /**
     * Overwrites lastTankPosition, the same field that binding a null-tank row sets. Dispenser
     * numbering and the dispenser change listener both read the value set here.
     */
    fun setLastDispenserPosition(lastTankPosition: Int) {
        this.lastTankPosition = lastTankPosition
    }

    /**
     * Inflates the layout for the int code from getItemViewType. The tank and dispenser layouts
     * must have TankerView and DispenserView as their root view, or the casts below throw. Each
     * custom view gets its callback once here, not on every bind. Any code other than the four
     * named ones inflates the signed-document layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TANK_VIEW) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_tank_view, parent, false)
            val tankView = view as TankerView
            tankView.setListener(listenerTankCallback!!)
            return ViewHolderTank(view)
        } else if (viewType == DISPENSER_VIEW) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dispenser_nozzle_view, parent, false)
            val dispenserView = view as DispenserView
            dispenserView.setListener(listenerDispenserCallback!!)
            return ViewHolderDispenser(view)
        } else if (viewType == PRICES_VIEW) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_prices, parent, false)
            return ViewHolderPrices(view)
        } else if (viewType == STOCK_VIEW) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_stock, parent, false)
            return ViewHolderStock(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_signed_doc, parent, false)
            return ViewHolderSignedDoc(view)
        }
    }

    /**
     * Returns the same list that the row listeners write into. Reading it after edits gives the
     * values the user entered.
     */
    fun getData(): MutableList<SiteDataObject> {
        return this.mDataList!! as MutableList<SiteDataObject>
    }

    /**
     * Dispatches on the item's FormViewType, the same key getItemViewType uses. The holder cast
     * inside each load method therefore matches the holder created for that position. Every kind
     * other than the four named ones is bound as a signed document.
     */
    override fun onBindViewHolder(holderView: RecyclerView.ViewHolder, position: Int) {
        val item = mDataList!![position]

        if (item.viewType == FormViewType.TANK_VIEW) {
            loadTankerViewData(holderView, item, position)
        } else if (item.viewType == FormViewType.DISPENSER_VIEW) {
            loadDispenserViewData(holderView, item, position)
        } else if (item.viewType == FormViewType.PRICES_VIEW) {
            loadPricesViewData(holderView, item, position)
        } else if (item.viewType == FormViewType.STOCK) {
            loadStockViewData(holderView, item, position)
        } else {
            loadSignedDocViewData(holderView, item, position)
        }


    }

    /**
     * Binds a tank row. A null tank marks the placeholder after the last real tank: binding it
     * records lastTankPosition, hides the tank fields and, in edit mode, shows the add button. A
     * real tank is loaded and its type letter is turned into a spinner index. Its button is
     * offered as remove only when it is the last real tank and has no lastReading.
     */
    fun loadTankerViewData(holderView: RecyclerView.ViewHolder, item: SiteDataObject, position: Int) {
        val tankViewHolder = holderView as ViewHolderTank
        val tankerViewInHolder = tankViewHolder.tankerView
        // Reset to false at the start of every bind, before loadData runs for this row.
        tankerViewInHolder.isDataLoaded = false
        // The tag carries the bound position as a string, for example "3" for position 3.
        tankerViewInHolder.tag = position.toString()

        if (item.tank == null) {
            // Binding the placeholder updates the dispenser offset. With three tanks at positions
            // 0 to 2 and the placeholder at 3, lastTankPosition becomes 3.
            lastTankPosition = position
            // The row number is one-based: position 0 shows 1 and position 3 shows 4.
            tankerViewInHolder.setTankerFieldsVisible(false, position + 1)

            if (isEditMode) {
                // allow add new
                tankerViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveTank)
                    .setImageResource(R.drawable.ic_add_circle)
                // The same button serves as add or remove, so the icon is set together with the
                // visibility.
                tankerViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveTank).visibility =
                    View.VISIBLE
            }
        } else {
            tankerViewInHolder.setTankerFieldsVisible(true, position + 1)
            // Passes the inverse of isEditMode, so the view receives true outside edit mode and
            // false while editing.
            tankerViewInHolder.loadData(item.tank!!, !isEditMode)

            val tankerType = item.tank!!.tankerType
            // Letters map to spinner indices 1 to 7 in the order listed below, and a null or
            // unlisted letter keeps index 0. For example, "V" selects index 2 and "Q" selects
            // index 7.
            var typeIndex = 0
            when (tankerType) {
                "B" -> {
                    typeIndex = 1
                }
                "V" -> {
                    typeIndex = 2
                }
                "W" -> {
                    typeIndex = 3
                }
                "S" -> {
                    typeIndex = 4
                }
                "T" -> {
                    typeIndex = 5
                }
                "P" -> {
                    typeIndex = 6
                }
                "Q" -> {
                    typeIndex = 7
                }
            }
            // A change of selection makes the Spinner call TankTypeSelectedListener, which writes
            // the type for that index back into the tank.
            tankerViewInHolder.findViewById<AppCompatSpinner>(R.id.tankTypeSpinner).setSelection(typeIndex)
            if (isEditMode) {
                // Reads the item after this one. When that item is the null-tank placeholder, this
                // is the last real tank and may be offered for removal. The list must hold an item
                // at position + 1.
                if (mDataList!![position + 1].tank == null) {
                    val tankLastReading = mDataList!![position].tank!!.lastReading
                    // A tank with a recorded previous reading keeps the button hidden, so only
                    // tanks with a null or empty lastReading can be removed.
                    if (tankLastReading == null || tankLastReading.isEmpty()) {
                        // allow remove
                        tankerViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveTank).visibility = View.VISIBLE
                        tankerViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveTank)
                            .setImageResource(R.drawable.ic_remove_circle)
                    } else {
                        // block remove
                        tankerViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveTank).visibility = View.GONE
                    }
                } else {
                    // Tanks that are not the last real tank never show the button, so removal only
                    // happens from the end of the tank block.
                    tankerViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveTank).visibility = View.GONE
                }
            } else {
                // Outside edit mode a real tank never shows the add/remove button.
                tankerViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveTank).visibility = View.GONE
            }
        }
    }


    /**
     * Binds a dispenser row in the same way tanks are bound. A null dispenser is the add
     * placeholder, and a real one is offered for removal only when it is the last real dispenser
     * and has no lastReading. Its display number is its distance from lastTankPosition: with
     * lastTankPosition 3, position 4 shows 1 and position 6 shows 3. A fresh DataChangeListener is
     * attached on every bind.
     */
    fun loadDispenserViewData(
        holderView: RecyclerView.ViewHolder,
        item: SiteDataObject,
        position: Int
    ) {
        val dispenserViewHolder = holderView as ViewHolderDispenser
        val dispenserViewInHolder = dispenserViewHolder.dispenserView

        // The placeholder keeps the same numbering, so with two real dispensers after a
        // placeholder tank at 3, the dispenser placeholder at 6 shows 3.
        if (item.dispenser == null) {
            dispenserViewInHolder.setDispenserFieldsVisible(false, position - lastTankPosition)
            if (isEditMode) {
                dispenserViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveDispenser).visibility = View.VISIBLE
                dispenserViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveDispenser)
                    .setImageResource(R.drawable.ic_add_circle)
            }
        } else {
            dispenserViewInHolder.setDispenserFieldsVisible(true, position - lastTankPosition)
            // As with tanks, the second argument is the inverse of isEditMode.
            dispenserViewInHolder.loadData(item.dispenser!!, !isEditMode)
            if (isEditMode) {
                // Requires an item at position + 1. When that item's dispenser is null, this row
                // is the last real dispenser.
                if (mDataList!![position + 1].dispenser == null) {
                    // its last item
                    val dispenserLastReading = mDataList!![position].dispenser!!.lastReading
                    // Only a dispenser with a null or empty lastReading gets the remove button.
                    // One with a recorded reading keeps the button hidden.
                    if (dispenserLastReading == null || dispenserLastReading.isEmpty()) {
                        // allow remove
                        dispenserViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveDispenser).visibility =
                            View.VISIBLE
                        dispenserViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveDispenser)
                            .setImageResource(R.drawable.ic_remove_circle)
                    } else {
                        // block remove
                        dispenserViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveDispenser).visibility =
                            View.GONE
                    }
                } else {
                    // Dispensers that are not the last real one never show the button, so removal
                    // only happens from the end of the dispenser block.
                    dispenserViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveDispenser).visibility = View.GONE
                }

            } else {
                dispenserViewInHolder.findViewById<ImageButton>(R.id.iBtnAddRemoveDispenser).visibility = View.GONE
            }
        }

        // Replaced on every bind, so a recycled DispenserView always reports into the list entry
        // computed from the values it is given now.
        dispenserViewInHolder.dataChangeListener = (object : DispenserView.DataChangeListener {
            override fun onDataChangedItem(dispenserData: Dispenser, itemPosition: Int) {

                // update dispenser object

                val dispenserPosition =
                    itemPosition + lastTankPosition + 1
                // Fields are copied one by one into the existing Dispenser instead of replacing
                // the object. The target entry must have a non-null dispenser, or the first
                // assignment throws.
                mDataList!![dispenserPosition].dispenser!!.image = dispenserData.image
                mDataList!![dispenserPosition].dispenser!!.dispenserType = dispenserData.dispenserType
                mDataList!![dispenserPosition].dispenser!!.measurementImageUri = dispenserData.measurementImageUri
                mDataList!![dispenserPosition].dispenser!!.measurementImage = dispenserData.measurementImage
                mDataList!![dispenserPosition].dispenser!!.measurement = dispenserData.measurement
                mDataList!![dispenserPosition].dispenser!!.imageUri = dispenserData.imageUri
                mDataList!![dispenserPosition].dispenser!!.meterReversed = dispenserData.meterReversed
                mDataList!![dispenserPosition].dispenser!!.unitNo = dispenserData.unitNo
                mDataList!![dispenserPosition].dispenser!!.value = dispenserData.value
                mDataList!![dispenserPosition].dispenser!!.tankNumber = dispenserData.tankNumber
                mDataList!![dispenserPosition].dispenser!!.tankNumber = dispenserData.tankNumber


                // The three lock flags are copied along with the values, so the list keeps which
                // of type, unit and tank number the view reported as locked.
                mDataList!![dispenserPosition].dispenser!!.isLockedType = dispenserData.isLockedType
                mDataList!![dispenserPosition].dispenser!!.isLockedUnit = dispenserData.isLockedUnit
                mDataList!![dispenserPosition].dispenser!!.isLockedTankerNo = dispenserData.isLockedTankerNo

            }
        })
    }

    /**
     * Binds the stock row. It fills the four stock fields, shows the last-month labels in edit
     * mode, and sets each of the four photos and its buttons from the stock object's local Uri or
     * remote URL. The item must carry a non-null stock.
     */
    fun loadStockViewData(
        holderView: RecyclerView.ViewHolder,
        item: SiteDataObject,
        position: Int
    ) {
        val stockViewHolder = holderView as ViewHolderStock
        val stockObject = item.stock

        // Outside edit mode the four fields are disabled and the four add buttons are hidden.
        // Nothing in this method turns them back on for a later edit-mode bind.
        if(!isEditMode){
            stockViewHolder.edtAgoStock.isEnabled=false
            stockViewHolder.edtSuperStock.isEnabled=false
            stockViewHolder.edtSuperplusStock.isEnabled=false
            stockViewHolder.edtVpowerStock.isEnabled=false
            stockViewHolder.iBtnAgostock.visibility=View.GONE
            stockViewHolder.iBtnAddStockSuper.visibility=View.GONE
            stockViewHolder.iBtnAddStockVpower.visibility=View.GONE
            stockViewHolder.iBtnAddStockSuperPlus.visibility=View.GONE

        }

        // Throws NullPointerException when the item has no stock. The smart cast after this line
        // lets the rest of the method use stockObject without further checks.
        stockObject!!

        // A null value clears the field, so a recycled holder does not keep text from the row it
        // showed before. setText also fires any text watchers attached to the field.
        if(stockObject.agoStock==null){
            stockViewHolder.edtAgoStock.setText("")
        }else{
            stockViewHolder.edtAgoStock.setText(stockObject.agoStock)
        }
        if (stockObject.superStock==null){
            stockViewHolder.edtSuperStock.setText("")
        }else{
            stockViewHolder.edtSuperStock.setText(stockObject.superStock)
        }
        if(stockObject.vPowerStock==null){
            stockViewHolder.edtVpowerStock.setText("")
        }else{
            stockViewHolder.edtVpowerStock.setText(stockObject.vPowerStock)
        }
        if(stockObject.superPlusStock==null){
            stockViewHolder.edtSuperplusStock.setText("")
        }else{
            stockViewHolder.edtSuperplusStock.setText(stockObject.superPlusStock)
        }

        // Only lastAgoStock decides the labels. When it is non-empty in edit mode all four
        // last-month labels are shown, otherwise all four are hidden.
        val lastAgoStock = stockObject.lastAgoStock
        if (isEditMode && (lastAgoStock != null && !lastAgoStock.isEmpty())) {
            stockViewHolder.tvLastAgoStock.visibility = View.VISIBLE
            stockViewHolder.tvLastSuperStock.visibility = View.VISIBLE
            stockViewHolder.tvLastVpowerStock.visibility = View.VISIBLE
            stockViewHolder.tvLastSuperplusStock.visibility = View.VISIBLE

            // Each label is the last_month_stock resource string formatted with one of the stored
            // last values.
            stockViewHolder.tvLastAgoStock.text = mContext!!.getString(R.string.last_month_stock, stockObject.lastAgoStock)
            stockViewHolder.tvLastSuperStock.text = mContext!!.getString(R.string.last_month_stock, stockObject.lastSuperStock)
            stockViewHolder.tvLastVpowerStock.text = mContext!!.getString(R.string.last_month_stock, stockObject.lastVpowerStock)
            stockViewHolder.tvLastSuperplusStock.text = mContext!!.getString(R.string.last_month_stock, stockObject.lastSuperStock)

        } else {
            stockViewHolder.tvLastAgoStock.visibility = View.GONE
            stockViewHolder.tvLastSuperStock.visibility = View.GONE
            stockViewHolder.tvLastVpowerStock.visibility = View.GONE
            stockViewHolder.tvLastSuperplusStock.visibility = View.GONE
        }
        // A signature built from the current time gives each bind a new cache key. Glide therefore
        // reloads a local file instead of showing an older cached picture stored under the same
        // Uri.
        val options = RequestOptions()
        options.signature(ObjectKey(System.currentTimeMillis()))

        // Each photo follows the same three cases. With a local Uri the file is shown, full screen
        // is offered, and retry upload is made visible only in edit mode when no remote URL exists
        // yet. With only a remote URL the image is fetched from BASE_URL_IMAGE followed by the
        // URL, and retry is hidden. With neither, both buttons are hidden.
        if (stockObject.agoStockImageUri != null) {
            Glide.with(mContext!!)
                .load(stockObject.agoStockImageUri.toString())
                .apply(options)
                .into(stockViewHolder.imvAgostock)


            // Retry is hidden as soon as a remote URL exists, even though the local copy is still
            // the one being shown.
            if (stockObject.agoStockImageUrl != null) {
                stockViewHolder.iBtnAgostockRetryUpload.visibility = View.GONE
            } else if (isEditMode) {
                stockViewHolder.iBtnAgostockRetryUpload.visibility = View.VISIBLE
            }
            stockViewHolder.iBtnAgostockFullScreen.visibility = View.VISIBLE

        } else if (stockObject.agoStockImageUrl != null) {
            // Remote loads get no time signature, so Glide can serve a URL it has already fetched
            // from its cache.
            Glide.with(mContext!!)
                .load(AppConstants.BASE_URL_IMAGE + stockObject.agoStockImageUrl)
                .into(stockViewHolder.imvAgostock)

            stockViewHolder.iBtnAgostockRetryUpload.visibility = View.GONE
            stockViewHolder.iBtnAgostockFullScreen.visibility = View.VISIBLE
        } else {
            stockViewHolder.iBtnAgostockRetryUpload.visibility = View.GONE
            stockViewHolder.iBtnAgostockFullScreen.visibility = View.GONE
        }
        // Same three cases for the super photo and its buttons.
        if (stockObject.superStockImageUri != null) {
            Glide.with(mContext!!)
                .load(stockObject.superStockImageUri.toString())
                .apply(options)
                .into(stockViewHolder.imvSuperStock)


            if (stockObject.superStockImageUrl != null) {
                stockViewHolder.iBtnStockSuperRetryUpload.visibility = View.GONE
            } else if (isEditMode) {
                stockViewHolder.iBtnStockSuperRetryUpload.visibility = View.VISIBLE
            }
            stockViewHolder.iBtnStockSuperFullScreen.visibility = View.VISIBLE

        } else if (stockObject.superStockImageUrl != null) {
            Glide.with(mContext!!)
                .load(AppConstants.BASE_URL_IMAGE + stockObject.superStockImageUrl)
                .into(stockViewHolder.imvSuperStock)
            stockViewHolder.iBtnStockSuperFullScreen.visibility = View.VISIBLE
            stockViewHolder.iBtnStockSuperRetryUpload.visibility = View.GONE
        } else {
            stockViewHolder.iBtnStockSuperFullScreen.visibility = View.GONE
            stockViewHolder.iBtnStockSuperRetryUpload.visibility = View.GONE
        }

        // Same three cases for the super-plus photo and its buttons.
        if (stockObject.superPlusStockImageUri != null) {
            Glide.with(mContext!!)
                .load(stockObject.superPlusStockImageUri.toString())
                .apply(options)
                .into(stockViewHolder.imvSuperplusStock)

            if (stockObject.superPlusStockImageUrl != null) {
                stockViewHolder.iBtnStockSuperplusRetryUpload.visibility = View.GONE
            } else if (isEditMode) {
                stockViewHolder.iBtnStockSuperplusRetryUpload.visibility = View.VISIBLE
            }
            stockViewHolder.iBtnStockSuperplusFullScreen.visibility = View.VISIBLE

        } else if (stockObject.superPlusStockImageUrl != null) {
            Glide.with(mContext!!)
                .load(AppConstants.BASE_URL_IMAGE + stockObject.superPlusStockImageUrl)
                .into(stockViewHolder.imvSuperplusStock)
            stockViewHolder.iBtnStockSuperplusFullScreen.visibility = View.VISIBLE
            stockViewHolder.iBtnStockSuperplusRetryUpload.visibility = View.GONE
        } else {
            stockViewHolder.iBtnStockSuperplusFullScreen.visibility = View.GONE
            stockViewHolder.iBtnStockSuperplusRetryUpload.visibility = View.GONE
        }

        // Same three cases for the V-Power photo and its buttons.
        if (stockObject.vPowerStockImageUri != null) {
            Glide.with(mContext!!)
                .load(stockObject.vPowerStockImageUri.toString())
                .apply(options)
                .into(stockViewHolder.imvVpowerStock)


            if (stockObject.vPowerStockImageUrl != null) {
                stockViewHolder.iBtnVpowerStockRetryUpload.visibility = View.GONE
            } else if (isEditMode) {
                stockViewHolder.iBtnVpowerStockRetryUpload.visibility = View.VISIBLE
            }
            stockViewHolder.iBtnVpowerStockFullScreen.visibility = View.VISIBLE

        } else if (stockObject.vPowerStockImageUrl != null) {
            Glide.with(mContext!!)
                .load(AppConstants.BASE_URL_IMAGE + stockObject.vPowerStockImageUrl)
                .into(stockViewHolder.imvVpowerStock)

            stockViewHolder.iBtnVpowerStockRetryUpload.visibility = View.GONE
            stockViewHolder.iBtnVpowerStockFullScreen.visibility = View.VISIBLE
        } else {
            stockViewHolder.iBtnVpowerStockRetryUpload.visibility = View.GONE
            stockViewHolder.iBtnVpowerStockFullScreen.visibility = View.GONE
        }

    }
    /**
     * Binds the prices row with the same structure as loadStockViewData: four price fields,
     * last-month labels keyed on lastAgoPrice, and four photos, each shown from a local Uri, a
     * remote URL or not at all. The item must carry non-null prices.
     */
    fun loadPricesViewData(holderView: RecyclerView.ViewHolder, item: SiteDataObject, position: Int) {
        val pricesViewHolder = holderView as ViewHolderPrices
        val pricesObject = item.prices

        // Outside edit mode the price fields are disabled and the add buttons hidden. Edit-mode
        // binds leave both as they are.
        if(!isEditMode){
            pricesViewHolder.edtPriceAgo.isEnabled=false
            pricesViewHolder.edtPriceSuper.isEnabled=false
            pricesViewHolder.edtPriceSuperPlus.isEnabled=false
            pricesViewHolder.edtPriceVpower.isEnabled=false
            pricesViewHolder.iBtnAddAgo.visibility=View.GONE
            pricesViewHolder.iBtnAddSuper.visibility=View.GONE
            pricesViewHolder.iBtnAddSuperPlus.visibility=View.GONE
            pricesViewHolder.iBtnAddVpower.visibility=View.GONE

        }

        // Throws when the item has no prices. After this line pricesObject is smart-cast to
        // non-null.
        pricesObject!!

        // Null prices clear the field so recycled holders do not show a previous row's value.
        // setText also fires the field's watchers.
        if(pricesObject.agoPrice==null){
            pricesViewHolder.edtPriceAgo.setText("")
        }else{
            pricesViewHolder.edtPriceAgo.setText(pricesObject.agoPrice)
        }
        if (pricesObject.superPrice==null){
            pricesViewHolder.edtPriceSuper.setText("")
        }else{
            pricesViewHolder.edtPriceSuper.setText(pricesObject.superPrice)
        }
        if(pricesObject.superPlusPrice==null){
            pricesViewHolder.edtPriceSuperPlus.setText("")
        }else{
            pricesViewHolder.edtPriceSuperPlus.setText(pricesObject.superPlusPrice)
        }
        if(pricesObject.vPowerPrice==null){
            pricesViewHolder.edtPriceVpower.setText("")
        }else{
            pricesViewHolder.edtPriceVpower.setText(pricesObject.vPowerPrice)
        }

        // Only lastAgoPrice decides whether the four last-month price labels are shown, in edit
        // mode only.
        val lastAgoPrice = pricesObject.lastAgoPrice
        if (isEditMode && (lastAgoPrice != null && !lastAgoPrice.isEmpty())) {
            pricesViewHolder.tvLastAgoPrice.visibility = View.VISIBLE
            pricesViewHolder.tvLastSuperPrice.visibility = View.VISIBLE
            pricesViewHolder.tvLastSuperPlusPrice.visibility = View.VISIBLE
            pricesViewHolder.tvLastVpowerPrice.visibility = View.VISIBLE


            pricesViewHolder.tvLastAgoPrice.text = mContext!!.getString(R.string.last_month_price, pricesObject.lastAgoPrice)
            pricesViewHolder.tvLastSuperPrice.text = mContext!!.getString(R.string.last_month_price, pricesObject.lastSuperPrice)
            pricesViewHolder.tvLastSuperPlusPrice.text = mContext!!.getString(R.string.last_month_price, pricesObject.lastSuperPlusPrice)
            pricesViewHolder.tvLastVpowerPrice.text = mContext!!.getString(R.string.last_month_price, pricesObject.lastVpowerPrice)

        } else {
            pricesViewHolder.tvLastAgoPrice.visibility = View.GONE
            pricesViewHolder.tvLastSuperPrice.visibility = View.GONE
            pricesViewHolder.tvLastVpowerPrice.visibility = View.GONE
            pricesViewHolder.tvLastSuperPlusPrice.visibility = View.GONE
        }
        // The time-based signature forces local images to reload on each bind instead of coming
        // from Glide's cache.
        val options = RequestOptions()
        options.signature(ObjectKey(System.currentTimeMillis()))
        // A local Uri takes precedence over the remote URL. Retry upload is made visible only in
        // edit mode while no remote URL exists.
        if (pricesObject.agoImageUri != null) {
            Glide.with(mContext!!)
                .load(pricesObject.agoImageUri.toString())
                .apply(options)
                .into(pricesViewHolder.imvAgo)


            if (pricesObject.agoImageUrl != null) {
                pricesViewHolder.iBtnAgoPriceRetryUpload.visibility = View.GONE
            } else if (isEditMode) {
                pricesViewHolder.iBtnAgoPriceRetryUpload.visibility = View.VISIBLE
            }
            pricesViewHolder.iBtnAgoPriceFullScreen.visibility = View.VISIBLE

        } else if (pricesObject.agoImageUrl != null) {
            // Only a remote URL exists, so the image is fetched from BASE_URL_IMAGE followed by
            // that URL, and retry is hidden.
            Glide.with(mContext!!).load(AppConstants.BASE_URL_IMAGE + pricesObject.agoImageUrl).into(pricesViewHolder.imvAgo)


            pricesViewHolder.iBtnAgoPriceFullScreen.visibility = View.VISIBLE
            pricesViewHolder.iBtnAgoPriceRetryUpload.visibility = View.GONE
        } else {
            pricesViewHolder.iBtnAgoPriceFullScreen.visibility = View.GONE
            pricesViewHolder.iBtnAgoPriceRetryUpload.visibility = View.GONE
        }
        // Same precedence rules for the super price photo.
        if (pricesObject.superImageUri != null) {
            Glide.with(mContext!!)
                .load(pricesObject.superImageUri.toString())
                .apply(options)
                .into(pricesViewHolder.imvSuper)


            if (pricesObject.superImageUrl != null) {
                pricesViewHolder.iBtnSuperRetryUpload.visibility = View.GONE
            } else if (isEditMode) {
                pricesViewHolder.iBtnSuperRetryUpload.visibility = View.VISIBLE
            }
            pricesViewHolder.iBtnSuperFullScreen.visibility = View.VISIBLE

        } else if (pricesObject.superImageUrl != null) {
            Glide.with(mContext!!)
                .load(AppConstants.BASE_URL_IMAGE + pricesObject.superImageUrl)
                .into(pricesViewHolder.imvSuper)
            pricesViewHolder.iBtnSuperFullScreen.visibility = View.VISIBLE
            pricesViewHolder.iBtnSuperRetryUpload.visibility = View.GONE
        } else {
            pricesViewHolder.iBtnSuperFullScreen.visibility = View.GONE
            pricesViewHolder.iBtnSuperRetryUpload.visibility = View.GONE
        }

        // Same precedence rules for the super-plus price photo.
        if (pricesObject.superPlusImageUri != null) {
            Glide.with(mContext!!)
                .load(pricesObject.superPlusImageUri.toString())
                .apply(options)
                .into(pricesViewHolder.imvSuperPlus)

            if (pricesObject.superPlusImageUrl != null) {
                pricesViewHolder.iBtnSuperPlusRetryUpload.visibility = View.GONE
            } else if (isEditMode) {
                pricesViewHolder.iBtnSuperPlusRetryUpload.visibility = View.VISIBLE
            }
            pricesViewHolder.iBtnSuperPlusFullScreen.visibility = View.VISIBLE

        } else if (pricesObject.superPlusImageUrl != null) {
            Glide.with(mContext!!)
                .load(AppConstants.BASE_URL_IMAGE + pricesObject.superPlusImageUrl)
                .into(pricesViewHolder.imvSuperPlus)
            pricesViewHolder.iBtnSuperPlusFullScreen.visibility = View.VISIBLE
            pricesViewHolder.iBtnSuperPlusRetryUpload.visibility = View.GONE
        } else {
            pricesViewHolder.iBtnSuperPlusFullScreen.visibility = View.GONE
            pricesViewHolder.iBtnSuperPlusRetryUpload.visibility = View.GONE
        }

        // Same precedence rules for the V-Power price photo.
        if (pricesObject.vPowerImageUri != null) {
            Glide.with(mContext!!)
                .load(pricesObject.vPowerImageUri.toString())
                .apply(options)
                .into(pricesViewHolder.imvVpower)


            if (pricesObject.vPowerImageUrl != null) {
                pricesViewHolder.iBtnVpowerPriceRetryUpload.visibility = View.GONE
            } else if (isEditMode) {
                pricesViewHolder.iBtnVpowerPriceRetryUpload.visibility = View.VISIBLE
            }
            pricesViewHolder.iBtnVpowerPriceFullScreen.visibility = View.VISIBLE

        } else if (pricesObject.vPowerImageUrl != null) {
            Glide.with(mContext!!).load(AppConstants.BASE_URL_IMAGE + pricesObject.vPowerImageUrl).into(pricesViewHolder.imvVpower)

            pricesViewHolder.iBtnVpowerPriceRetryUpload.visibility = View.GONE
            pricesViewHolder.iBtnVpowerPriceFullScreen.visibility = View.VISIBLE
        } else {
            pricesViewHolder.iBtnVpowerPriceRetryUpload.visibility = View.GONE
            pricesViewHolder.iBtnVpowerPriceFullScreen.visibility = View.GONE
        }

    }

    /**
     * Binds the signed-document row. All three buttons report to recyclerViewItemSelectedListener
     * with the clicked view's id, so the receiver tells add, retry and full screen apart by that
     * id. Each tap passes the position and item captured at bind time.
     */
    private fun loadSignedDocViewData(holderView: RecyclerView.ViewHolder, item: SiteDataObject, position: Int) {
        val signedDocViewHolder = holderView as ViewHolderSignedDoc

        // The click listeners are set again on every bind, so the captured position and item
        // belong to the row now shown. A tap does nothing when no item listener is registered.
        signedDocViewHolder.iBtnFullScreenSignedDoc.setOnClickListener {
            if (recyclerViewItemSelectedListener != null) {
                recyclerViewItemSelectedListener!!.onItemClicked(position, it.id, item.signedDocObject!!)
            }
        }
        signedDocViewHolder.iBtnRetryUploadSignedDoc.setOnClickListener {
            if (recyclerViewItemSelectedListener != null) {
                recyclerViewItemSelectedListener!!.onItemClicked(position, it.id, item.signedDocObject!!)
            }
        }
        signedDocViewHolder.iBtnAddSignedDoc.setOnClickListener {
            if (recyclerViewItemSelectedListener != null) {
                recyclerViewItemSelectedListener!!.onItemClicked(position, it.id, item.signedDocObject!!)
            }
        }

        // The item must carry a signed document. A null one throws here.
        val signedDocObject = item.signedDocObject!!

        // Remarks are written only when present, so a null remark leaves whatever text the field
        // already had.
        if (signedDocObject.remarks != null) {
            signedDocViewHolder.edtRemarks.setText(signedDocObject.remarks)
        }

        // Both buttons start hidden, and the image branches below turn them on as needed.
        signedDocViewHolder.iBtnRetryUploadSignedDoc.visibility = View.GONE
        signedDocViewHolder.iBtnFullScreenSignedDoc.visibility = View.GONE

        // Edit mode hides the feedback card and offers the add button. View mode disables the
        // remarks and shows the feedback card. The feedback text line is shown, with its text,
        // only when feedBack is non-empty.
        if (isEditMode) {
            signedDocViewHolder.cardViewFeedback.visibility = View.GONE
            signedDocViewHolder.iBtnAddSignedDoc.visibility = View.VISIBLE
        } else {
            signedDocViewHolder.edtRemarks.isEnabled = false
            signedDocViewHolder.iBtnAddSignedDoc.visibility = View.GONE

            val feedBack = signedDocObject.feedBack
            if (feedBack != null && !feedBack.isEmpty()) {
                signedDocViewHolder.cardViewFeedback.visibility = View.VISIBLE
                signedDocViewHolder.tvFeedback.visibility = View.VISIBLE
                signedDocViewHolder.tvFeedback.text = signedDocObject.feedBack
            } else if (signedDocObject.feedBackList == null || signedDocObject.feedBackList!!.isEmpty()) {
                signedDocViewHolder.cardViewFeedback.visibility = View.VISIBLE
                signedDocViewHolder.tvFeedback.visibility = View.GONE
            } else {
                signedDocViewHolder.cardViewFeedback.visibility = View.VISIBLE
                signedDocViewHolder.tvFeedback.visibility = View.GONE
            }
        }

        // A local Uri wins over the uploaded path. The local file is shown with a time-based cache
        // signature and full screen is offered. Retry upload is shown whenever signedImagePath is
        // null, in either mode.
        if (signedDocObject.signedDocUriPath != null) {
            val options = RequestOptions()
            options.signature(ObjectKey(System.currentTimeMillis()))
            Glide.with(mContext!!)
                .load(signedDocObject.signedDocUriPath.toString())
                .apply(options)
                .into(signedDocViewHolder.imvSignedDoc)
            signedDocViewHolder.iBtnFullScreenSignedDoc.visibility = View.VISIBLE

            if (signedDocObject.signedImagePath != null) {
                signedDocViewHolder.iBtnRetryUploadSignedDoc.visibility = View.GONE
            } else {
                signedDocViewHolder.iBtnRetryUploadSignedDoc.visibility = View.VISIBLE
            }
        } else if (signedDocObject.signedImagePath != null) {
            Glide.with(mContext!!)
                .load(AppConstants.BASE_URL_IMAGE + signedDocObject.signedImagePath)
                .into(signedDocViewHolder.imvSignedDoc)
            signedDocViewHolder.iBtnFullScreenSignedDoc.visibility = View.VISIBLE
        } else {
            signedDocViewHolder.iBtnFullScreenSignedDoc.visibility = View.GONE
        }
    }

    /**
     * Translates the item's FormViewType into the adapter's int codes. Signed documents and any
     * other kind fall through to OTHER_VIEW.
     */
    override fun getItemViewType(position: Int): Int {
        val viewItem = mDataList!![position]
        var resultType = OTHER_VIEW

        when (viewItem.viewType) {
            FormViewType.TANK_VIEW -> {
                resultType = TANK_VIEW
            }
            FormViewType.DISPENSER_VIEW -> {
                resultType = DISPENSER_VIEW
            }
            FormViewType.PRICES_VIEW -> {
                resultType = PRICES_VIEW
            }
            FormViewType.STOCK -> {
                resultType = STOCK_VIEW
            }
            else -> {}
        }
        return resultType
    }

    /**
     * Counts every item, including placeholder rows whose tank or dispenser is null.
     */
    override fun getItemCount(): Int {
        return mDataList!!.size
    }

    /**
     * Holder for the signed-document row. Its views are looked up once and reused each time the
     * holder is recycled.
     */
    inner class ViewHolderSignedDoc(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter = this@AddReadingAdapter
        val imvSignedDoc = itemView.findViewById<ImageView>(R.id.imvSignedDoc)!!
        val iBtnAddSignedDoc = itemView.findViewById<ImageButton>(R.id.iBtnAddSignedDoc)!!
        val iBtnFullScreenSignedDoc = itemView.findViewById<ImageButton>(R.id.iBtnFullScreenSignedDoc)!!
        val iBtnRetryUploadSignedDoc = itemView.findViewById<ImageButton>(R.id.iBtnRetryUploadSignedDoc)!!
        val edtRemarks = itemView.findViewById<EditText>(R.id.edtRemarks)!!
        val tvFeedback = itemView.findViewById<TextView>(R.id.tvFeedback)!!
        val cardViewFeedback: CardView = itemView.findViewById<CardView>(R.id.cardViewFeedback)

        init {
            cardViewFeedback.setOnClickListener {
                // Looks up the document through adapterPosition at tap time, so the dialog shows
                // the feedback list of the row currently bound.
                showHistoryDialog(mDataList!![adapterPosition].signedDocObject!!)
            }
            // The remarks watcher is added once, when the holder is created, not on each bind.
            edtRemarks.addTextChangedListener(SignedDocRemarksWatcher(this))
        }
    }

    /**
     * Holder for the prices row. Each add, full-screen and retry button reports the holder's
     * current adapterPosition and its own view id to modifyListener. Full-screen and retry taps
     * also pass FormViewType.PRICES_VIEW.
     */
    inner class ViewHolderPrices(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter = this@AddReadingAdapter

        val edtPriceAgo = itemView.findViewById<TextInputEditText>(R.id.edtAgoPrice)!!
        val edtPriceSuper = itemView.findViewById<TextInputEditText>(R.id.edtSuperPrice)!!
        val edtPriceSuperPlus = itemView.findViewById<TextInputEditText>(R.id.edtSuperPlusPrice)!!
        val edtPriceVpower = itemView.findViewById<TextInputEditText>(R.id.edtVpowerPrice)!!

        val tvLastAgoPrice = itemView.findViewById<TextView>(R.id.tvLastAgoPrice)!!
        val tvLastSuperPrice = itemView.findViewById<TextView>(R.id.tvLastSuperPrice)!!
        val tvLastSuperPlusPrice = itemView.findViewById<TextView>(R.id.tvLastSuperPlusPrice)!!
        val tvLastVpowerPrice = itemView.findViewById<TextView>(R.id.tvLastVpowerPrice)!!

        val imvAgo = itemView.findViewById<ImageView>(R.id.imvAgoPrice)!!
        val imvSuper = itemView.findViewById<ImageView>(R.id.imvSuperPrice)!!
        val imvSuperPlus = itemView.findViewById<ImageView>(R.id.imvSuperPlus)!!
        val imvVpower = itemView.findViewById<ImageView>(R.id.imvVpower)!!

        val iBtnAddAgo: ImageButton = itemView.findViewById<ImageButton>(R.id.iBtnAgoPrice)!!
        val iBtnAgoPriceFullScreen: ImageButton = itemView.findViewById<ImageButton>(R.id.iBtnAgoPriceFullScreen)!!
        val iBtnAgoPriceRetryUpload: ImageButton = itemView.findViewById<ImageButton>(R.id.iBtnAgoPriceRetryUpload)!!

        val iBtnSuperRetryUpload = itemView.findViewById<ImageButton>(R.id.iBtnPriceSuperRetryUpload)!!
        val iBtnSuperPlusRetryUpload = itemView.findViewById<ImageButton>(R.id.iBtnSuperPlusPriceRetryUpload)!!

        val iBtnSuperFullScreen = itemView.findViewById<ImageButton>(R.id.iBtnPriceSuperFullScreen)!!
        val iBtnSuperPlusFullScreen = itemView.findViewById<ImageButton>(R.id.iBtnSuperPlusPriceFullScreen)!!


        val iBtnAddSuper = itemView.findViewById<ImageButton>(R.id.iBtnAddPriceSuper)!!
        val iBtnAddSuperPlus = itemView.findViewById<ImageButton>(R.id.iBtnAddPriceSuperPlus)!!

        val iBtnVpowerPriceFullScreen = itemView.findViewById<ImageButton>(R.id.iBtnVpowerPriceFullScreen)!!
        val iBtnVpowerPriceRetryUpload = itemView.findViewById<ImageButton>(R.id.iBtnVpowerPriceRetryUpload)!!

        val iBtnAddVpower = itemView.findViewById<ImageButton>(R.id.iBtnAddPriceVpower)!!

        init {
            // Watchers are attached once, when the holder is built. A watcher that reads
            // adapterPosition on each change keeps writing to the item currently bound after
            // recycling.
            edtPriceAgo.addTextChangedListener(PricesAgoWatcher(this))
            edtPriceSuper.addTextChangedListener(PricesSuperPriceWatcher(this))
            edtPriceSuperPlus.addTextChangedListener(PricesSuperPlusPriceWatcher(this))
            edtPriceVpower.addTextChangedListener(PricesVPowerPriceWatcher(this))



            iBtnAddAgo.setOnClickListener {
                // Add requests carry only the position and the button id, so onAddDataRequest must
                // tell the four fuels apart by id.
                modifyListener!!.onAddDataRequest(this.adapterPosition, R.id.iBtnAgoPrice)
            }

            iBtnAddSuper.setOnClickListener {
                modifyListener!!.onAddDataRequest(this.adapterPosition, R.id.iBtnAddPriceSuper)

            }
            iBtnAddSuperPlus.setOnClickListener {
                modifyListener!!.onAddDataRequest(this.adapterPosition, R.id.iBtnAddPriceSuperPlus)


            }
            iBtnAddVpower.setOnClickListener {
                modifyListener!!.onAddDataRequest(this.adapterPosition, R.id.iBtnAddPriceVpower)

            }

            iBtnAgoPriceFullScreen.setOnClickListener {
                // Full-screen taps pass the button id and the row kind, so one handler can serve
                // both the prices and the stock rows.
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnAgoPriceFullScreen, FormViewType.PRICES_VIEW)

            }
            iBtnSuperFullScreen.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnPriceSuperFullScreen, FormViewType.PRICES_VIEW)
            }

            iBtnSuperPlusFullScreen.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnSuperPlusPriceFullScreen, FormViewType.PRICES_VIEW)

            }
            iBtnVpowerPriceFullScreen.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnVpowerPriceFullScreen, FormViewType.PRICES_VIEW)

            }

            iBtnAgoPriceRetryUpload.setOnClickListener {
                // Retry taps go through onViewDataRequest like full-screen taps and differ only by
                // their button id.
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnAgoPriceRetryUpload, FormViewType.PRICES_VIEW)

            }
            iBtnSuperRetryUpload.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnPriceSuperRetryUpload, FormViewType.PRICES_VIEW)

            }

            iBtnSuperPlusRetryUpload.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnSuperPlusPriceRetryUpload, FormViewType.PRICES_VIEW)

            }
            iBtnVpowerPriceRetryUpload.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnVpowerPriceRetryUpload, FormViewType.PRICES_VIEW)

            }

        }
    }

    /**
     * Holder for the stock row, built like ViewHolderPrices. It has four text fields with watchers
     * and four groups of image buttons, and its full-screen and retry taps carry
     * FormViewType.STOCK.
     */
    inner class ViewHolderStock(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter = this@AddReadingAdapter


        val edtAgoStock = itemView.findViewById<TextInputEditText>(R.id.edtAgoStock)!!
        val imvAgostock = itemView.findViewById<ImageView>(R.id.imvAgostock)!!
        val iBtnAgostock = itemView.findViewById<ImageButton>(R.id.iBtnAgostock)!!
        val iBtnAgostockFullScreen = itemView.findViewById<ImageButton>(R.id.iBtnAgostockFullScreen)!!
        val iBtnAgostockRetryUpload = itemView.findViewById<ImageButton>(R.id.iBtnAgostockRetryUpload)!!
        val tvLastAgoStock = itemView.findViewById<TextView>(R.id.tvLastAgostock)!!

        val edtSuperStock = itemView.findViewById<TextInputEditText>(R.id.edtSuperStock)!!
        val imvSuperStock = itemView.findViewById<ImageView>(R.id.imvSuperStock)!!
        val iBtnAddStockSuper = itemView.findViewById<ImageButton>(R.id.iBtnAddStockSuper)!!
        val iBtnStockSuperFullScreen = itemView.findViewById<ImageButton>(R.id.iBtnStockSuperFullScreen)!!
        val iBtnStockSuperRetryUpload = itemView.findViewById<ImageButton>(R.id.iBtnStockSuperRetryUpload)!!
        val tvLastSuperStock = itemView.findViewById<TextView>(R.id.tvLastAgosuperStock)!!

        val edtSuperplusStock = itemView.findViewById<TextInputEditText>(R.id.edtSuperPlusStock)!!
        val imvSuperplusStock = itemView.findViewById<ImageView>(R.id.imvSuperPlusStock)!!
        val iBtnAddStockSuperPlus = itemView.findViewById<ImageButton>(R.id.iBtnAddStockSuperPlus)!!
        val iBtnStockSuperplusFullScreen = itemView.findViewById<ImageButton>(R.id.iBtnSuperPlusStockFullScreen)!!
        val iBtnStockSuperplusRetryUpload = itemView.findViewById<ImageButton>(R.id.iBtnSuperPlusStockRetryUpload)!!
        val tvLastSuperplusStock = itemView.findViewById<TextView>(R.id.tvLastSuperPlusStock)!!

        val edtVpowerStock = itemView.findViewById<TextInputEditText>(R.id.edtVpowerStock)!!
        val imvVpowerStock = itemView.findViewById<ImageView>(R.id.imvVpowerStock)!!
        val iBtnAddStockVpower = itemView.findViewById<ImageButton>(R.id.iBtnAddStockVpower)!!
        val iBtnVpowerStockFullScreen = itemView.findViewById<ImageButton>(R.id.iBtnVpowerStockFullScreen)!!
        val iBtnVpowerStockRetryUpload = itemView.findViewById<ImageButton>(R.id.iBtnVpowerStockRetryUpload)!!
        val tvLastVpowerStock = itemView.findViewById<TextView>(R.id.tvLastVpowerStock)!!


        init {
            edtAgoStock.addTextChangedListener(StockAgoStockWatcher(this))
            edtSuperStock.addTextChangedListener(StockSuperStockWatcher(this))
            edtSuperplusStock.addTextChangedListener(StockSuperPlusStockWatcher(this))
            edtVpowerStock.addTextChangedListener(StockVPowerStockWatcher(this))

            iBtnAgostock.setOnClickListener {
                // Stock add requests send the position and the button id, in the same way as the
                // price add buttons.
                modifyListener!!.onAddDataRequest(this.adapterPosition, R.id.iBtnAgostock)
            }
            iBtnAddStockSuper.setOnClickListener {
                modifyListener!!.onAddDataRequest(this.adapterPosition, R.id.iBtnAddStockSuper)

            }
            iBtnAddStockSuperPlus.setOnClickListener {
                modifyListener!!.onAddDataRequest(this.adapterPosition, R.id.iBtnAddStockSuperPlus)


            }
            iBtnAddStockVpower.setOnClickListener {
                modifyListener!!.onAddDataRequest(this.adapterPosition, R.id.iBtnAddStockVpower)

            }


            iBtnAgostockFullScreen.setOnClickListener {
                // The STOCK kind tells onViewDataRequest that the id belongs to the stock row
                // rather than the prices row.
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnAgostockFullScreen, FormViewType.STOCK)

            }
            iBtnStockSuperFullScreen.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnStockSuperFullScreen, FormViewType.STOCK)
            }

            iBtnStockSuperplusFullScreen.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnSuperPlusStockFullScreen, FormViewType.STOCK)

            }
            iBtnVpowerStockFullScreen.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnVpowerStockFullScreen, FormViewType.STOCK)

            }

            iBtnAgostockRetryUpload.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnAgostockRetryUpload, FormViewType.STOCK)

            }
            iBtnStockSuperRetryUpload.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnStockSuperRetryUpload, FormViewType.STOCK)

            }

            iBtnStockSuperplusRetryUpload.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnSuperPlusStockRetryUpload, FormViewType.STOCK)

            }
            iBtnVpowerStockRetryUpload.setOnClickListener {
                modifyListener!!.onViewDataRequest(this.adapterPosition, R.id.iBtnVpowerStockRetryUpload, FormViewType.STOCK)

            }


        }


    }

    /**
     * Holder for a dispenser row. The row view itself is the DispenserView, and its inputs get
     * listeners once here that write into the dispenser at the holder's current position.
     */
    inner class ViewHolderDispenser(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter = this@AddReadingAdapter

        val dispenserView = itemView as DispenserView

        init {
            dispenserView.findViewById<TextInputEditText>(R.id.edtMeasurement)
                .addTextChangedListener(com.renbetix.smartpetrotracker.views.adapters.DispenserMeasurementWatcher(this))
            dispenserView.findViewById<TextInputEditText>(R.id.edtVal1)
                .addTextChangedListener(com.renbetix.smartpetrotracker.views.adapters.DispenserValueWatcher(this))

            dispenserView.findViewById<AppCompatSpinner>(R.id.typeSpinner).onItemSelectedListener =
                com.renbetix.smartpetrotracker.views.adapters.DispenserTypeSelectedListener(this)

            dispenserView.findViewById<AppCompatSpinner>(R.id.spUnitNo).onItemSelectedListener =
                com.renbetix.smartpetrotracker.views.adapters.DispenserUnitSelectedListener(this)

            dispenserView.findViewById<AppCompatSpinner>(R.id.spTankerNo).onItemSelectedListener =
                DispenserTankSelectedListener(this)

            dispenserView.findViewById<CheckBox>(R.id.checkboxMeterReversed)!!.setOnCheckedChangeListener(
                com.renbetix.smartpetrotracker.views.adapters.DispenserMeterReversedListener(this)
            )
        }
    }

    /**
     * Holder for a tank row. It installs the text watchers and the tank type spinner's adapter and
     * listener once, so binding only has to fill in values.
     */
    inner class ViewHolderTank(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tankerView = itemView as TankerView

        init {

            tankerView.findViewById<TextInputEditText>(R.id.edtTankNo).addTextChangedListener(TankNumberWatcher(this))
            tankerView.findViewById<TextInputEditText>(R.id.edtCurrentStock)
                .addTextChangedListener(CurrentStockWatcher(this))
            tankerView.findViewById<TextInputEditText>(R.id.edtTankCapacity)
                .addTextChangedListener(TankCapacityWatcher(this))

            tankerView.findViewById<TextInputEditText>(R.id.edtTankDip).addTextChangedListener(TankDipWatcher(this))
            tankerView.findViewById<TextInputEditText>(R.id.edtStockReceivedToday)
                .addTextChangedListener(StockReceivedWatcher(this))

            // The spinner entries come from tankTypes in resource order. The index chosen in
            // loadTankerViewData and the index read by TankTypeSelectedListener both refer to this
            // order.
            val typeAdapterSpinnerTank = ArrayAdapter(
                mContext!!, android.R.layout.simple_spinner_dropdown_item,
                tankTypes
            )
            tankerView.findViewById<AppCompatSpinner>(R.id.tankTypeSpinner).adapter = typeAdapterSpinnerTank

            tankerView.findViewById<AppCompatSpinner>(R.id.tankTypeSpinner).onItemSelectedListener =
                TankTypeSelectedListener(this)

        }
    }

    /**
     * Provides empty versions of all three TextWatcher callbacks, so each watcher overrides only
     * onTextChanged.
     */
    abstract inner class TextWatcherAdapter : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

    }

    /*Dispenser Meter Listener*/
    inner class DispenserMeterReversedListener(private val viewHolder: ViewHolderDispenser) :
        CompoundButton.OnCheckedChangeListener {

        /**
         * Stores the check state as 1 for checked and 0 for unchecked in the dispenser at the
         * holder's current position.
         */
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {

            val position = viewHolder.adapterPosition
            mDataList!![position].dispenser!!.meterReversed = if (isChecked) 1 else 0
        }
    }

    inner class DispenserTankerSelectedListener(private val viewHolder: ViewHolderDispenser) :
        AdapterView.OnItemSelectedListener {

        /**
         * Stores tankerNumbers[selectedIndex] as the dispenser's tank number, so index 2 stores
         * the third entry. It then sets the text of the spinner's selected view to an empty
         * string.
         */
        override fun onItemSelected(adapterView: AdapterView<*>, view: View, selectedIndex: Int, rowId: Long) {
            var position = viewHolder.adapterPosition
            mDataList!![position].dispenser!!.tankNumber = tankerNumbers[selectedIndex]
            (viewHolder.dispenserView.findViewById<AppCompatSpinner>(R.id.spTankerNo).getSelectedView() as TextView).setText("");
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {

        }


    }

    inner class DispenserUnitSelectedListener(private val viewHolder: ViewHolderDispenser) :
        AdapterView.OnItemSelectedListener {

        /**
         * Stores the unit at the selected index, so index 0 stores the first entry of
         * dispenserUnits. It then sets the spinner's selected view text to an empty string.
         */
        override fun onItemSelected(adapterView: AdapterView<*>, view: View, selectedIndex: Int, rowId: Long) {
            val position = viewHolder.adapterPosition
            // selectedIndex must be a valid index into dispenserUnits.
            mDataList!![position].dispenser!!.unitNo = dispenserUnits[selectedIndex]
            (viewHolder.dispenserView.findViewById<AppCompatSpinner>(R.id.spUnitNo).getSelectedView() as TextView).setText("");
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {

        }

    }

    inner class DispenserTypeSelectedListener(private val viewHolder: ViewHolderDispenser) :
        AdapterView.OnItemSelectedListener {

        /**
         * Stores the dispenser type at the selected index of dispenserTypes, then sets the
         * spinner's selected view text to an empty string.
         */
        override fun onItemSelected(adapterView: AdapterView<*>, view: View, selectedIndex: Int, rowId: Long) {
            val position = viewHolder.adapterPosition
            // selectedIndex must be a valid index into dispenserTypes.
            mDataList!![position].dispenser!!.dispenserType = dispenserTypes[selectedIndex]
            (viewHolder.dispenserView.findViewById<AppCompatSpinner>(R.id.typeSpinner).getSelectedView() as TextView).setText("");
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {

        }
    }

    inner class DispenserValueWatcher(private val viewHolder: ViewHolderDispenser) : TextWatcherAdapter() {

        /**
         * Copies the whole field text into the dispenser's value on every change, then moves the
         * cursor to the end of the text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val position = viewHolder.adapterPosition
            mDataList!![position].dispenser!!.value = s.toString()
            (viewHolder.dispenserView.findViewById<EditText>(R.id.edtVal1)).setSelection(s.toString().length);
        }
    }

    inner class DispenserMeasurementWatcher(private val viewHolder: ViewHolderDispenser) : TextWatcherAdapter() {

        /**
         * Stores the whole measurement text on each change, and an emptied field stores an empty
         * string. The cursor is then placed after the last character.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val position = viewHolder.adapterPosition
            mDataList!![position].dispenser!!.measurement = s.toString()
            (viewHolder.dispenserView.findViewById<EditText>(R.id.edtMeasurement)).setSelection(s.toString().length);
        }
    }


    /**
     * tank listeners
     */
    inner class TankTypeSelectedListener(private val viewHolder: ViewHolderTank) : AdapterView.OnItemSelectedListener {

        /**
         * Turns the spinner index into a TankerView constant and stores it on the tank at the
         * holder's current position, then sets the spinner's selected view text to an empty
         * string. For example, index 2 stores TankerView.VPOWER and index 0 stores TankerView.AGO.
         */
        override fun onItemSelected(adapterView: AdapterView<*>, view: View, selectedIndex: Int, rowId: Long) {
            val position = viewHolder.adapterPosition

            var tankerType = TankerView.AGO
            // selectedIndex is the position in tankTypes. Index 0, and any index past 7, stores
            // TankerView.AGO. Keep these cases aligned with the letter table in
            // loadTankerViewData.
            when (selectedIndex) {
                1 -> {
                    tankerType = TankerView.KERO
                }
                2 -> {
                    tankerType = TankerView.VPOWER
                }
                3 -> {
                    tankerType = TankerView.PREMIUM
                }
                4 -> {
                    tankerType = TankerView.SUPER
                }
                5 -> {
                    tankerType = TankerView.OTHER
                }
                6 -> {
                    tankerType = TankerView.AUTO_KERO
                }
                7 -> {
                    tankerType = TankerView.MOGAS
                }
            }
            mDataList!![position].tank!!.tankerType = tankerType
            (viewHolder.tankerView.findViewById<AppCompatSpinner>(R.id.tankTypeSpinner).getSelectedView() as TextView).setText("");
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {

        }
    }

    inner class StockReceivedWatcher(private val viewHolder: ViewHolderTank) : TextWatcherAdapter() {

        /**
         * Stores the full text as todayReceivedStock on each change and moves the cursor to the
         * end. An emptied field stores an empty string.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val tankPosition = viewHolder.adapterPosition
            val stockReceivedToday = s.toString()
            mDataList!![tankPosition].tank!!.todayReceivedStock = stockReceivedToday
            (viewHolder.tankerView.findViewById<EditText>(R.id.edtStockReceivedToday)).setSelection(s.toString().length);
        }
    }

    inner class TankDipWatcher(private val viewHolder: ViewHolderTank) : TextWatcherAdapter() {


        /**
         * Stores the dip text as tankDipValue on each change, then moves the cursor to the end of
         * the text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val tankPosition = viewHolder.adapterPosition
            val tankDip = s.toString()
            mDataList!![tankPosition].tank!!.tankDipValue = tankDip
            (viewHolder.tankerView.findViewById<EditText>(R.id.edtTankDip)).setSelection(s.toString().length);
        }
    }

    inner class TankCapacityWatcher(private val viewHolder: ViewHolderTank) : TextWatcherAdapter() {

        /**
         * Stores the capacity text as tankCapacity on each change, then moves the cursor to the
         * end of the text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val tankPosition = viewHolder.adapterPosition
            val tankCapacity = s.toString()
            mDataList!![tankPosition].tank!!.tankCapacity = tankCapacity
            (viewHolder.tankerView.findViewById<EditText>(R.id.edtTankCapacity)).setSelection(s.toString().length);
        }
    }

    inner class CurrentStockWatcher(private val viewHolder: ViewHolderTank) : TextWatcherAdapter() {

        /**
         * The current-stock field is stored in the tank's value property, not in a stock-named
         * field.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val tankPosition = viewHolder.adapterPosition
            val tankStock = s.toString()
            mDataList!![tankPosition].tank!!.value = tankStock
            (viewHolder.tankerView.findViewById<EditText>(R.id.edtCurrentStock)).setSelection(s.toString().length);
        }
    }

    inner class TankNumberWatcher(private val viewHolder: ViewHolderTank) : TextWatcherAdapter() {

        /**
         * Stores the tank number on each change. Clearing the field refills it with "No. 1", which
         * fires this watcher again and stores that text, so editing never leaves tankNo empty.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            val tankPosition = viewHolder.adapterPosition
            val tankNumber = s.toString()
            mDataList!![tankPosition].tank!!.tankNo = tankNumber
            if (tankNumber.isEmpty()) {
                (viewHolder.tankerView.findViewById<EditText>(R.id.edtTankNo)).setText("No. 1")
            }
        }
    }

    /***Signed DOC Listeners*/

    inner class RemarksWatcher(private val viewHolder: ViewHolderSignedDoc) : TextWatcherAdapter() {

        /**
         * Stores the remarks text on the signed document at the holder's current position on every
         * change.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            val docPosition = viewHolder.adapterPosition
            val remarks = s.toString()
            mDataList!![docPosition].signedDocObject!!.remarks = remarks
        }
    }

    /**
     * Inflates dialog_add_feedback, shows it, then fills its RecyclerView with the document's
     * feedBackList through AdapterFeedback in a vertical LinearLayoutManager. feedBackList must be
     * non-null, and a null list throws after the dialog is already on screen.
     */
    private fun showHistoryDialog(signedDocObject: SignedDocObject) {

        val alertDialog = AlertDialog.Builder(mContext!!)

        val inflater = this.mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_add_feedback, null)

        alertDialog.setView(view)
        // The dialog is shown before the list is attached. The RecyclerView is found in the
        // inflated view that the dialog now displays, so the entries appear once the adapter is
        // set.
        alertDialog.show()

        val listView = view.findViewById<RecyclerView>(R.id.rvFeedback)

        val adapterFeedback = AdapterFeedback(signedDocObject.feedBackList!!, mContext!!)

        val layoutManager = LinearLayoutManager(mContext!!)
        listView.layoutManager = layoutManager
        listView.adapter = adapterFeedback
    }

    inner class PriceAgoWatcher(private val viewHolder: ViewHolderPrices) : TextWatcherAdapter() {
        /**
         * Both branches store the text. Only a non-empty value also moves the cursor to the end.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val pricePosition = viewHolder.adapterPosition
            val priceAgo = s.toString()
            if (priceAgo.isEmpty()) {
                mDataList!![pricePosition].prices!!.agoPrice = priceAgo
            } else {
                mDataList!![pricePosition].prices!!.agoPrice = priceAgo
                (viewHolder.edtPriceAgo).setSelection(s.toString().length);

            }
        }
    }
    inner class PriceSuperWatcher(private val viewHolder: ViewHolderPrices) : TextWatcherAdapter() {
        /**
         * Stores the super price text on every change and moves the cursor to the end only when
         * there is text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val pricePosition = viewHolder.adapterPosition
            val priceSuper = s.toString()
            if (priceSuper.isEmpty()) {
                mDataList!![pricePosition].prices!!.superPrice = priceSuper
            } else {
                mDataList!![pricePosition].prices!!.superPrice = priceSuper
                (viewHolder.edtPriceSuper).setSelection(s.toString().length);
            }
        }
    }
    inner class PriceSuperPlusWatcher(private val viewHolder: ViewHolderPrices) : TextWatcherAdapter() {
        /**
         * Stores the super-plus price text on every change, with the cursor moved to the end only
         * for non-empty text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val pricePosition = viewHolder.adapterPosition
            val priceSuperPlus = s.toString()
            if (priceSuperPlus.isEmpty()) {
                mDataList!![pricePosition].prices!!.superPlusPrice = priceSuperPlus
            } else {
                mDataList!![pricePosition].prices!!.superPlusPrice = priceSuperPlus
                (viewHolder.edtPriceSuperPlus).setSelection(s.toString().length);
            }

        }
    }
    inner class PriceVpowerWatcher(private val viewHolder: ViewHolderPrices) : TextWatcherAdapter() {
        /**
         * Stores the V-Power price text on every change, with the cursor moved to the end only for
         * non-empty text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val pricePosition = viewHolder.adapterPosition
            val priceVpower = s.toString()
            if (priceVpower.isEmpty()) {
                mDataList!![pricePosition].prices!!.vPowerPrice = priceVpower
            } else {
                mDataList!![pricePosition].prices!!.vPowerPrice = priceVpower
                (viewHolder.edtPriceVpower).setSelection(s.toString().length);
            }

        }
    }


    inner class StockAgoWatcher(private val viewHolder: ViewHolderStock) : TextWatcherAdapter() {
        /**
         * Stores the AGO stock text at the holder's current position. An empty string is stored as
         * is, and the cursor is moved only when there is text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val stockposition = viewHolder.adapterPosition
            val stockAgo = s.toString()
            if (stockAgo.isEmpty()) {
                mDataList!![stockposition].stock!!.agoStock = stockAgo
            } else {
                mDataList!![stockposition].stock!!.agoStock = stockAgo
                (viewHolder.edtAgoStock).setSelection(s.toString().length);
            }
        }
    }
    inner class StockSuperWatcher(private val viewHolder: ViewHolderStock) : TextWatcherAdapter() {
        /**
         * Stores the super stock text on every change, with the cursor moved to the end only for
         * non-empty text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val stockposition = viewHolder.adapterPosition
            val stockSuper = s.toString()
            if (stockSuper.isEmpty()) {
                mDataList!![stockposition].stock!!.superStock = stockSuper
            } else {
                mDataList!![stockposition].stock!!.superStock = stockSuper
                (viewHolder.edtSuperStock).setSelection(s.toString().length);

            }
        }
    }
    inner class StockSuperPlusWatcher(private val viewHolder: ViewHolderStock) : TextWatcherAdapter() {
        /**
         * Stores the super-plus stock text on every change, with the cursor moved to the end only
         * for non-empty text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val stockposition = viewHolder.adapterPosition
            val stockSuperPlus = s.toString()
            if (stockSuperPlus.isEmpty()) {
                mDataList!![stockposition].stock!!.superPlusStock = stockSuperPlus
            } else {
                mDataList!![stockposition].stock!!.superPlusStock = stockSuperPlus
                (viewHolder.edtSuperplusStock).setSelection(s.toString().length);
            }

        }
    }
    inner class StockVpowerWatcher(private val viewHolder: ViewHolderStock) : TextWatcherAdapter() {
        /**
         * Stores the V-Power stock text on every change, with the cursor moved to the end only for
         * non-empty text.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val stockposition = viewHolder.adapterPosition
            val stockVpower = s.toString()
            if (stockVpower.isEmpty()) {
                mDataList!![stockposition].stock!!.vPowerStock = stockVpower
            } else {
                mDataList!![stockposition].stock!!.vPowerStock = stockVpower
                (viewHolder.edtVpowerStock).setSelection(s.toString().length);
            }

        }
    }

}
