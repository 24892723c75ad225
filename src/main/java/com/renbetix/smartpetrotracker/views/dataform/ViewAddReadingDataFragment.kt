/*
 * Runs a site-visit reading form as a flat row list shared with AddReadingAdapter: tank rows from
 * index 0 through lastTankPosition, then dispenser rows, then the prices, stock and
 * signed-document rows, which most code reaches as size-3, size-2 and size-1. The route in the
 * arguments decides whether rows are seeded from the last visit, restored from a saved draft, or
 * shown read-only. Each image follows one path: a click sets selectedImageCode, fileLoadingProcess
 * saves a scaled local copy, and uploadFile writes the returned server path into the field that
 * code names. Submitting runs validateData, then FeedbackActivity, then submitData, and finishes
 * through events handled in onEvent.
 */
package com.renbetix.smartpetrotracker.views.dataform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.DataModifyListener
import com.renbetix.smartpetrotracker.FileAttachmentFragment
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.SelectedFileCode
import com.renbetix.smartpetrotracker.SharedPreferencesHelper
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.Utils
import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.AddSiteInfo
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.Feedback
import com.renbetix.smartpetrotracker.data.FormViewType
import com.renbetix.smartpetrotracker.data.Prices
import com.renbetix.smartpetrotracker.data.ProgressRequestBody
import com.renbetix.smartpetrotracker.data.SignedDocObject
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.data.SiteDataObject
import com.renbetix.smartpetrotracker.data.Stock
import com.renbetix.smartpetrotracker.data.Tanker
import com.renbetix.smartpetrotracker.network.NetworkController
import com.renbetix.smartpetrotracker.views.FeedbackActivity
import com.renbetix.smartpetrotracker.views.adapters.AddReadingAdapter
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ImageUtility
import com.lordenix.nkhelper.ui.AlertOptionDialog
import com.lordenix.nkhelper.ui.DialogImagePickerFragment
import com.lordenix.nkhelper.ui.FullScreenImageDialog
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter
import com.lordenix.nkhelper.utilhelper.DialogUtils
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.google.gson.Gson

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.greenrobot.eventbus.Subscribe

/**
 * Serves as the tank and dispenser callback target for the adapter's row views. The callbacks map
 * positions to listData in different ways: the tanker callbacks and spinnerDispenserItemSelected
 * use their position as a list index, while clickedItem adds lastTankPosition + 1 to its position
 * first.
 */
class ViewAddReadingDataFragment : FileAttachmentFragment(),
        DispenserView.DispenserCallBacks, TankerView.TankerCallBacks {

    /**
     * Created in initAdapter over the same listData object, so row edits made here only show after
     * a notify call. Many methods dereference it with !!, so they rely on argumentsData having
     * matched a route.
     */
    private var mAdapter: AddReadingAdapter? = null
    /**
     * The index math depends on this row order: tank rows, then dispenser rows, then the prices,
     * stock and signed-document rows as the last three. In edit mode an empty tank row closes the
     * tank block and an empty dispenser row closes the dispenser block. Example: two tanks and one
     * dispenser in edit mode give 8 rows, with prices at 5, stock at 6 and the signed document at
     * 7.
     */
    private var listData: MutableList<SiteDataObject> = ArrayList()
    /**
     * Set true only by the site_info route. It hides the submit buttons, skips camera setup and
     * stops onPause from saving a draft, and loadCachedData then adds no empty rows.
     */
    private var isViewMode = false
    /**
     * True once the selfie has a server path. getPreparedSiteData also sets it whenever
     * selfieUrlPath is non-null, and submitData uploads the selfie first while it is false.
     */
    private var isSelfieUploaded = false
    /**
     * Local file path of the selfie, used for the upload while selfieUrlPath is still null.
     */
    private var selfieUriPath: String? = null
    /**
     * Server path of the uploaded selfie, sent as userSelfie in the prepared data.
     */
    private var selfieUrlPath: String? = null
    /**
     * Server path of the last signed-document upload. It is cleared when that upload fails or
     * cannot start offline.
     */
    private var signedDocPath: String? = null
    /**
     * Coordinates restored from loaded data. When the latitude is null or 0.0, getPreparedSiteData
     * uses the hosting activity's cLat and cLng instead.
     */
    private var siteLatitude: Double? = null
    private var siteLongitude: Double? = null
    /**
     * Feedback chosen in FeedbackActivity. After loadCachedData the signed-document row holds this
     * same list object, so onActivityResult refills it in place with clear and addAll instead of
     * replacing it.
     */
    private var selectedFeedback: MutableList<Feedback> = ArrayList()
    /**
     * Result of the last validateData run. onActivityResult reads it to decide between submitting
     * and validating again.
     */
    private var isDataValidated = false
    /**
     * Submit Later and closeActivity clear this before the activity finishes. The onPause that
     * follows then skips saveStateData, so the closed state written to preferences is not
     * overwritten with in-progress.
     */
    private var isSiteOpen = true
    private var siteItem: Site? = null
    /**
     * Site info saved locally under the key site_ plus the site ID and still waiting to be sent.
     * submitData sends it before the readings, and the ADD_SITE_INFO event clears both this field
     * and the stored string.
     */
    private var infoData: AddSiteInfo? = null
    /**
     * Readings from the previous visit. addHeaderData copies them into the last-value fields of
     * new rows.
     */
    private var lastSiteData: AddSiteData? = null
    /**
     * Index of the last tank row, which is the empty tank row in edit mode. New tanks are inserted
     * at this index, and clickedItem adds it plus 1 to a dispenser index. Example: rows T0, T1 and
     * an empty tank give 2, so dispenser index 0 maps to list row 3. In view mode with no tankers
     * loaded it is -1.
     */
    private var lastTankPosition = -1
    /**
     * Copied into the submitted data's feedback and, after a successful submit, into the session
     * site.
     */
    private var feedbackText = ""
    /**
     * Built from the site number, or from the site ID when the number is null. Saved images go
     * into this folder under AppConstants.APP_DIR_NAME.
     */
    private var subDirName =""//Sub directory for this site's images

    /**
     * List index of the tank row clicked last. fileLoadingProcess and the upload callbacks use it
     * to name the file and to choose the row that receives the paths.
     */
    private var selectedTankerPosition = 0
    /**
     * List index of the dispenser row clicked last, computed in clickedItem. It stays -1 until the
     * first dispenser click.
     */
    private var selectedDispenserPosition = -1

    //it maintains of unique code for every image , app create when we select or pick image - use in upload method and other
    private var selectedImageCode = SelectedFileCode.NONE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_reading_data, container, false)
    }

    /**
     * The order of steps matters. siteItem must be set before argumentsData reads its ID, and
     * argumentsData must run before the isViewMode check because only the site_info route sets
     * that flag. The camera is the default media source.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        siteItem = AppSession.getSessionInstance().selectedSite
        selectedMediaOption = DialogImagePickerFragment.SRC_CAMERA
        // Get saved site info
        val data = SharedPreferencesHelper.getInstance().getStringData("site_" + siteItem!!.siteID)
        if (!data.isNullOrEmpty()) infoData = Gson().fromJson(data, AddSiteInfo::class.java)
        subDirName = Utils.getSubDirectoryName( //Define Directory name
            if (AppSession.getSessionInstance().selectedSite!!.siteNo != null)
                AppSession.getSessionInstance().selectedSite!!.siteNo.toString()
            else {
                AppSession.getSessionInstance().selectedSite!!.siteID.toString()
            }
        )
        argumentsData()
        if (!isViewMode) setCameraIntent() // Camera setup
        registerOnClickListeners()
    }

    /**
     * Builds the rows for one of three routes named in the arguments. With no arguments or any
     * other route, no adapter is created and the list stays empty. Each route calls initAdapter
     * before anything that notifies the adapter, because those calls dereference mAdapter with !!.
     */
    private fun argumentsData() {
        if (arguments != null) {
            // Fresh visit: rows are seeded from the session's last visit, and FILE_PATH carries
            // the selfie.
            if (arguments!!.getString(BundleConstants.ROUTE) == "selfie") {
                // In case of fresh visit
                initAdapter()
                // FILE_PATH holds a server path when IS_FILE_UPLOADED is true. Otherwise it is a
                // local file, so it is moved into selfieUriPath and submitData uploads it later.
                selfieUrlPath = arguments!!.getString(BundleConstants.FILE_PATH, "")
                isSelfieUploaded = arguments!!.getBoolean(BundleConstants.IS_FILE_UPLOADED, false)
                if (!isSelfieUploaded) {
                    selfieUriPath = selfieUrlPath
                    selfieUrlPath = null
                }
                // The last visit comes from the session on this route, not from preferences as on
                // the home route.
                lastSiteData = AppSession.getSessionInstance().selectedSiteLastData
                val msg = getString(R.string.airplane_enable_message)
                showAlertDialog(-1, msg, getString(R.string.ok)) // Info Dialog
                // Runs after the selfie fields are set. addHeaderData passes them through
                // loadCachedData, which would otherwise reset them.
                addHeaderData()
            } else if (arguments!!.getString(BundleConstants.ROUTE) == "site_info") {
                // In case of completed or old data
                isViewMode = true
                initAdapter()
                disableViews()
                // A parcel in the arguments is shown directly. Without one, the last visit is
                // fetched over the network and arrives later in onEvent.
                if (arguments!!.containsKey(BundleConstants.DATA)) {
                    val data: AddSiteData =
                            arguments!!.getParcelable<AddSiteData>(BundleConstants.DATA)!!
                    // Loaded in view mode, so only filled rows are shown.
                    loadCachedData(data)
                } else {
                    requestVisitData()
                }
            } else if (arguments!!.getString(BundleConstants.ROUTE) == "home") {
                // In case of saved data
                initAdapter()
                // Resumes the draft stored under the site ID, which is the key Submit Later writes
                // to.
                val data =
                        SharedPreferencesHelper.getInstance().getSiteData(siteItem!!.siteID.toString())
                val savedSiteData = Gson().fromJson(data, AddSiteData::class.java)
                val prevSiteData =
                        SharedPreferencesHelper.getInstance().getLastSiteData(siteItem!!.siteID.toString())
                lastSiteData = Gson().fromJson(prevSiteData, AddSiteData::class.java)
                // Both JSON strings are parsed with Gson. The last-visit data is kept in
                // lastSiteData, and only the draft is turned into rows.
                loadCachedData(savedSiteData)
            }
        }
    }

    /**
     * In edit mode every pause writes a draft, so leaving the screen mid-visit keeps the current
     * rows.
     */
    override fun onPause() {
        super.onPause()
        if (!isViewMode) saveStateData()
    }

    /**
     * Marks the site as in progress and stores the current rows as JSON through the
     * single-argument saveSiteData. It does nothing once the site has been closed.
     */
    private fun saveStateData(){
        if (isSiteOpen) {
            SharedPreferencesHelper.getInstance().saveSiteState(AppConstants.SITE_STATE_IN_PROGRESS)
            val data = getPreparedSiteData()
            val siteData = Gson().toJson(data)
            SharedPreferencesHelper.getInstance().saveSiteData(siteData)
        }
    }

    /**
     * Collects the form into one AddSiteData, which is used for drafts, validation and the final
     * submission. The Tanker and Dispenser objects held by the rows are stamped with the chosen
     * coordinates and put in the lists as they are, so the rows change too. Prices, stock and the
     * signed document are read at fixed offsets from the end, so the last three rows must keep
     * their order.
     */
    private fun getPreparedSiteData(): AddSiteData {
        val siteData = AddSiteData()
        val tankerList: MutableList<Tanker> = ArrayList()
        val dispenserList: MutableList<Dispenser> = ArrayList()
        var cLatitude: String
        var cLongitude: String
        // Only the latitude is tested, and the longitude follows the same branch. Example: a
        // siteLatitude of null or 0.0 takes both values from the hosting activity, which must be
        // an AddEditSiteDataActivity or the cast throws.
        if (siteLatitude != null && siteLatitude != 0.0) {
          cLatitude = siteLatitude.toString()
          cLongitude = siteLongitude.toString()
        }else{
            cLatitude = (activity!! as AddEditSiteDataActivity).cLat.toString()
            cLongitude = (activity!! as AddEditSiteDataActivity).cLng.toString()
        }
        // Placeholder rows with a null tank or dispenser are left out. An edit-mode form that
        // holds only its empty rows therefore gives empty lists and fails validateData's
        // at-least-one checks.
        for (item in listData) {
            if (item.viewType == FormViewType.TANK_VIEW) {
                if (item.tank != null) {
                    val tankItem = item.tank!!
                    tankItem.latitude = cLatitude
                    tankItem.longitude = cLongitude
                    tankerList.add(tankItem)
                }
            } else if (item.viewType == FormViewType.DISPENSER_VIEW) {
                if (item.dispenser != null) {
                    val dispenserItem = item.dispenser!!
                    dispenserItem.latitude = cLatitude
                    dispenserItem.longitude = cLongitude
                    dispenserList.add(dispenserItem)
                }
            }
        }
        siteData.dispensers = dispenserList
        siteData.tankers = tankerList
        // Row size-2 is the stock row. With 8 rows this reads index 6.
        siteData.agoStock = listData[listData.size - 2].stock!!.agoStock
        siteData.agoStockImage  = listData[listData.size - 2].stock!!.agoStockImageUrl
        siteData.agoStockImageUri  = listData[listData.size - 2].stock!!.agoStockImageUri
        siteData.superStock = listData[listData.size - 2].stock!!.superStock
        siteData.superStockImage = listData[listData.size - 2].stock!!.superStockImageUrl //super stock image
        siteData.superStockImageUri = listData[listData.size - 2].stock!!.superStockImageUri
        siteData.vPowerStock = listData[listData.size - 2].stock!!.vPowerStock // v power stock
        siteData.vPowerStockImage = listData[listData.size - 2].stock!!.vPowerStockImageUrl // v power stock image url
        siteData.vPowerStockImageURi = listData[listData.size - 2].stock!!.vPowerStockImageUri // v power stock image Uri
        siteData.lastAgoStock = listData[listData.size - 2].stock!!.lastAgoStock
        siteData.lastSuperStock = listData[listData.size - 2].stock!!.lastSuperStock
        siteData.lastVpowerStock = listData[listData.size - 2].stock!!.lastVpowerStock //last V Power stock
        siteData.superPlusStock = listData[listData.size - 2].stock!!.superPlusStock // super plus stock
        siteData.superPlusStockImage = listData[listData.size - 2].stock!!.superPlusStockImageUrl //super plus stock image
        siteData.superPlusStockImageUri = listData[listData.size - 2].stock!!.superPlusStockImageUri
        // Row size-3 is the prices row. With 8 rows that is index 5.
        siteData.agoPrice = (listData[listData.size - 3].prices!!.agoPrice ) // ago price
        siteData.superPrice = (listData[listData.size - 3].prices!!.superPrice ) //super price
        siteData.vPowerPrice =(listData[listData.size - 3].prices!!.vPowerPrice ) //v power price
        siteData.vPowerPriceImage = listData[listData.size - 3].prices!!.vPowerImageUrl //v power price image
        siteData.vPowerPriceImageUri = listData[listData.size - 3].prices!!.vPowerImageUri //v power price image Uri
        siteData.agoPriceImage = listData[listData.size - 3].prices!!.agoImageUrl // ago price image
        siteData.agoPriceImageUri= listData[listData.size - 3].prices!!.agoImageUri // ago price image Uri
        siteData.superPriceImage = listData[listData.size - 3].prices!!.superImageUrl // super price image
        siteData.superPriceImageUri= listData[listData.size - 3].prices!!.superImageUri // super price image Uri
        siteData.superPlusPrice = (listData[listData.size - 3].prices!!.superPlusPrice) //super plus price
        siteData.superPlusPriceImage =listData[listData.size - 3].prices!!.superPlusImageUrl //super plus price image
        siteData.superPlusPriceImageUri = listData[listData.size - 3].prices!!.superPlusImageUri //super plus price image Uri
        siteData.lastAgoPrice = listData[listData.size - 3].prices!!.lastAgoPrice // last ago price
        siteData.lastsuperPrice = listData[listData.size - 3].prices!!.lastSuperPrice // last super price
        siteData.lastVpowerPrice = listData[listData.size - 3].prices!!.lastVpowerPrice //last v power price
        // Row size-1 is the signed-document row, which holds the remarks and both document image
        // paths.
        siteData.agentRemarks = listData[listData.size - 1].signedDocObject!!.remarks
        siteData.signedDocumentImage = listData[listData.size - 1].signedDocObject!!.signedImagePath
        siteData.docImageUri = listData[listData.size - 1].signedDocObject!!.signedDocUriPath
        siteData.selfieImageUri = selfieUriPath
        siteData.userSelfie = selfieUrlPath
        siteData.createdBy = AppSession.getSessionInstance().userData!!.userID.toString()
        siteData.feedbackList = selectedFeedback
        siteData.siteID = siteItem!!.siteID.toString()
        // Side effect: having a selfie server path marks the selfie as uploaded, and validateData
        // and submitData rely on that flag.
        if (selfieUrlPath != null) isSelfieUploaded = true
        siteData.latitude = cLatitude.toDouble()
        siteData.longitude = cLongitude.toDouble()
        // The created date is the selfie time kept in preferences, not the time of this call.
        siteData.createdDate = SharedPreferencesHelper.getInstance().selfieDateTime
        siteData.feedback = feedbackText
        return siteData
    }

    /**
     * Hides both submit buttons for view mode. keyBoardIsOpen also keeps them hidden in that mode.
     */
    private fun disableViews() {
        requireView().findViewById<Button>(R.id.btnSubmit).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnSubmitLater).visibility = View.GONE
    }

    /**
     * Submit starts the validateData chain. Submit Later saves the form and closes without any
     * network call.
     */
    private fun registerOnClickListeners() {
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            validateData()
        }
        requireView().findViewById<Button>(R.id.btnSubmitLater).setOnClickListener {
            isSiteOpen = false //it maintains data of site whether site is open or closed
            // isSiteOpen is cleared just above so that the onPause triggered by finish does not
            // save the draft again as in progress.
            SharedPreferencesHelper.getInstance().saveSiteState(AppConstants.SITE_STATE_CLOSED)
            val item = getPreparedSiteData()
            val siteAddData = Gson().toJson(item)
            Log.d("data", "submit = $siteAddData")
            // Stored under the site ID, the key the home route reads back when the visit is
            // resumed.
            SharedPreferencesHelper.getInstance().saveSiteData(siteItem!!.siteID.toString(), siteAddData)
            // Before the activity closes, the site is queued as pending and its session status is
            // set to in progress.
            AppSession.getSessionInstance().addSiteIdToPending(siteItem!!.siteID)
            AppSession.getSessionInstance().updateSelectedSiteStatus(AppConstants.IN_PROGRESS, "", "")
            //Pending site id status updated
            activity!!.finish()
        }
    }

    /**
     * Rebuilds listData from saved data in the order the index math needs: tank rows, empty tank
     * row, dispenser rows, empty dispenser row, prices, stock, signed document. The empty rows
     * exist only in edit mode. Example: 2 tankers and 1 dispenser give 8 rows and lastTankPosition
     * 2 in edit mode, and at most 6 rows with lastTankPosition 1 in view mode.
     */
    private fun loadCachedData(siteData: AddSiteData) {
        listData.clear()
        // Placeholder rows carry null items, and getPreparedSiteData skips them.
        val emptyTankRow = SiteDataObject()
        emptyTankRow.tank = null
        emptyTankRow.viewType = FormViewType.TANK_VIEW
        emptyTankRow.isContentVisible = true
        val emptyDispenserRow = SiteDataObject()
        emptyDispenserRow.dispenser = null
        emptyDispenserRow.viewType = FormViewType.DISPENSER_VIEW

        if (siteData.tankers != null && siteData.tankers!!.isNotEmpty()) {
            for (item in siteData.tankers!!) {
                val tankRow = SiteDataObject()
                tankRow.tank = item
                tankRow.viewType = FormViewType.TANK_VIEW
                listData.add(tankRow)
            }
        }
        if (!isViewMode) listData.add(emptyTankRow)
        // Recorded after the empty tank row is added, so in edit mode it points at that row. With
        // no tankers in view mode it becomes -1. The adapter keeps its own copy, which must be
        // kept in step.
        lastTankPosition = listData.size - 1
        mAdapter!!.lastTankPosition = listData.size - 1
        if (siteData.dispensers != null && siteData.dispensers!!.isNotEmpty()) {
            for (item in siteData.dispensers!!) {
                val dispenserRow = SiteDataObject()
                dispenserRow.dispenser = item
                dispenserRow.viewType = FormViewType.DISPENSER_VIEW
                listData.add(dispenserRow)
            }
        }
        if (!isViewMode) listData.add(emptyDispenserRow)
        // A null list keeps the current selection. A non-null list replaces the list object, and
        // each of its entries is then marked checked so FeedbackActivity shows it as selected.
        if (siteData.feedbackList != null) {
            selectedFeedback = siteData.feedbackList!!
        }
        if (selectedFeedback.isNotEmpty()) {
            for (i in selectedFeedback.indices) selectedFeedback[i].isChecked = true
        }
        // Edit mode always adds a prices row, but view mode adds one only when agoPrice and
        // superPrice are both non-null. The stock row below follows the same rule with agoStock
        // and superStock.
        if (!isViewMode || (siteData.agoPrice != null && siteData.superPrice != null)) {
            val prices = SiteDataObject()
            prices.viewType = FormViewType.PRICES_VIEW
            prices.signedDocObject = null
            prices.prices = Prices()
            prices.prices!!.agoPrice = siteData.agoPrice
            prices.prices!!.lastAgoPrice = siteData.lastAgoPrice
            prices.prices!!.agoImageUri = siteData.agoPriceImageUri
            prices.prices!!.agoImageUrl = siteData.agoPriceImage
            prices.prices!!.superPrice = siteData.superPrice
            prices.prices!!.lastSuperPrice = siteData.lastsuperPrice
            prices.prices!!.superImageUri = siteData.superPriceImageUri
            prices.prices!!.superPlusPrice = siteData.superPlusPrice //caching super plus price
            prices.prices!!.superPlusImageUri = siteData.superPlusPriceImageUri //caching super plus price Image Uri
            prices.prices!!.superImageUrl = siteData.superPriceImage // caching super price image Url
            prices.prices!!.superPlusImageUrl = siteData.superPlusPriceImage //caching super plus price image url
            prices.prices!!.vPowerPrice = siteData.vPowerPrice //caching V power price
            prices.prices!!.lastVpowerPrice = siteData.lastVpowerPrice //caching last v power price
            prices.prices!!.vPowerImageUri = siteData.vPowerPriceImageUri //caching V Power price image uri
            prices.prices!!.vPowerImageUrl = siteData.vPowerPriceImage //caching v power image url
            listData.add(prices)
        }
        if (!isViewMode || (siteData.agoStock != null && siteData.superStock != null)) {
            val stock = SiteDataObject()
            stock.viewType = FormViewType.STOCK
            stock.signedDocObject = null
            stock.stock = Stock()
            stock.stock!!.agoStock = siteData.agoStock
            stock.stock!!.lastAgoStock = siteData.lastAgoStock
            stock.stock!!.agoStockImageUri = siteData.agoStockImageUri
            stock.stock!!.agoStockImageUrl = siteData.agoStockImage //caching url of ago stock
            stock.stock!!.superStock = siteData.superStock
            stock.stock!!.superPlusStock = siteData.superPlusStock //caching super plus stock
            stock.stock!!.lastSuperStock = siteData.lastSuperStock // caching last super stock
            stock.stock!!.superStockImageUri = siteData.superStockImageUri // caching super stock image Uri
            stock.stock!!.superPlusStockImageUri = siteData.superPlusStockImageUri //caching super plus stock image URi
            stock.stock!!.superStockImageUrl = siteData.superStockImage // caching super stock image url
            stock.stock!!.superPlusStockImageUrl = siteData.superPlusStockImage //caching super plus stock image url
            stock.stock!!.vPowerStock = siteData.vPowerStock //caching v power stock
            stock.stock!!.lastVpowerStock = siteData.lastVpowerStock // caching last vPower stock
            stock.stock!!.vPowerStockImageUri = siteData.vPowerStockImageURi //caching V Power stock image URi
            stock.stock!!.vPowerStockImageUrl = siteData.vPowerStockImage//caching V Power stock image Url
            listData.add(stock)
        }
        // The signed-document row is always added last, so it stays at size-1.
        val signedDoc = SiteDataObject()
        signedDoc.viewType = FormViewType.SIGNED_DOC_VIEW
        signedDoc.signedDocObject = SignedDocObject()
        signedDoc.signedDocObject!!.feedBack = siteData.feedback
        signedDoc.signedDocObject!!.signedDocUriPath = siteData.docImageUri
        signedDoc.signedDocObject!!.signedImagePath = siteData.signedDocumentImage
        // The row holds the selectedFeedback list object itself, not a copy.
        signedDoc.signedDocObject!!.feedBackList = selectedFeedback
        signedDoc.signedDocObject!!.remarks = siteData.agentRemarks
        listData.add(signedDoc)
        // Selfie state comes from the loaded data, and isSelfieUploaded is set by whether a server
        // path exists.
        selfieUriPath = siteData.selfieImageUri
        isSelfieUploaded = siteData.userSelfie != null
        selfieUrlPath = siteData.userSelfie
        siteLatitude = siteData.latitude
        siteLongitude = siteData.longitude
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Creates the adapter over listData itself, so the rows the views edit are the same objects
     * this fragment reads. The DataModifyListener lets the views replace a row, or forward an add
     * or view request to the item-click dispatch.
     */
    private fun initAdapter() {
        mAdapter = AddReadingAdapter(
                context!!,
                listData,
                !isViewMode,
                this,
                object : DataModifyListener {
                    // Replaces the whole row object at that index.
                    override fun onDataModified(position: Int, obj: Any) {
                        listData[position] = obj as SiteDataObject
                    }

                    override fun onAddDataRequest(position: Int, viewId: Int) {
                        // Forwards the request, with the current row as data, to the adapter's
                        // item-selected listener.
                        mAdapter!!.recyclerViewItemSelectedListener!!.onItemClicked(position, viewId, listData[position])
                    }

                    override fun onViewDataRequest(position: Int, viewId: Int, type: FormViewType) {
                        onAddDataRequest(position, viewId)
                    }
                })


        // Starts at 0. loadCachedData and addTanker later overwrite it with the real last tank
        // index.
        mAdapter!!.lastTankPosition = 0
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(context!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // Handles row buttons by view id. Add buttons set selectedImageCode and open the media
        // picker, and the image comes back through fileLoadingProcess. Full-screen buttons show
        // the local file when its path is set, and otherwise BASE_URL_IMAGE plus the server path.
        // Retry buttons upload again the local file already saved, with no new capture.
        mAdapter!!.setItemClickListener(object : RecyclerBaseAdapter.RecyclerViewItemSelectedListener {
            override fun onItemClicked(position: Int, id: Int, data: Any) {
                when (id) {
                    R.id.iBtnAgoPrice -> {//EditPrice Ago
                        selectedImageCode = SelectedFileCode.AGO_PRICE
                         startMediaActivity()
                    }

                    R.id.iBtnAddPriceSuper -> {//EditPrice Super
                        selectedImageCode = SelectedFileCode.SUPER_PRICE
                        startMediaActivity()
                    }

                    R.id.iBtnAddPriceVpower -> {//EditPrice V-Power.
                        selectedImageCode = SelectedFileCode.V_POWER_PRICE
                        startMediaActivity()
                    }

                    // Stock buttons work like the price buttons, and each code names which stock
                    // image the result fills.
                    R.id.iBtnAgostock -> {//stocks ago .
                        selectedImageCode = SelectedFileCode.AGO_STOCK
                        startMediaActivity()
                    }

                    R.id.iBtnAddStockSuper -> {//stocks super
                        selectedImageCode = SelectedFileCode.SUPER_STOCK
                        startMediaActivity()
                    }
                    R.id.iBtnAddStockSuperPlus -> {
                        selectedImageCode = SelectedFileCode.SUPER_PLUS_STOCK
                        startMediaActivity()

                    }
                    R.id.iBtnAddPriceSuperPlus ->{
                        selectedImageCode = SelectedFileCode.SUPER_PLUS_PRICE
                        startMediaActivity()
                    }
                    R.id.iBtnAddStockVpower -> {//stocks vpower.
                        selectedImageCode = SelectedFileCode.V_POWER_STOCK
                        startMediaActivity()
                    }

                    // Capturing a signed document also clears its old server path in
                    // fileLoadingProcess, so validateData reports it until the new upload
                    // finishes.
                    R.id.iBtnAddSignedDoc -> {//Stock signed
                        selectedImageCode = SelectedFileCode.SIGNED_DOC
                        startMediaActivity()
                    }
                    R.id.iBtnAgoPriceFullScreen -> {//showing Ago Image in full screen mode by URi
                        if(listData[position].prices!!.agoImageUri != null ){
                            FullScreenImageDialog.newInstance(context!!, listData[listData.size - 3].prices!!.agoImageUri ,false, true).show(activity!!.supportFragmentManager, null)
                        }else
                            FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[listData.size - 3].prices!!.agoImageUrl, false).show(activity!!.supportFragmentManager, null)
                    }
                    // Rebuilds the Uri from the stored local path. uploadFile uses only its path
                    // part.
                    R.id.iBtnAgoPriceRetryUpload -> {// refresh button for the image upload
                        selectedImageCode = SelectedFileCode.AGO_PRICE
                        selectedMediaUri = Uri.parse(listData[listData.size - 3].prices!!.agoImageUri)
                        uploadFile()
                    }
                    // Both the local and the server stock image paths are read from row size-2.
                    R.id.iBtnAgostockFullScreen ->  {// Image of Ago in full screen mode By URI
                        if(listData[position].stock!!.agoStockImageUri != null)
                            FullScreenImageDialog.newInstance(context!!,listData[listData.size - 2].stock!!.agoStockImageUri ,false, true).show(activity!!.supportFragmentManager, null)
                        else
                            FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[listData.size - 2].stock!!.agoStockImageUrl, false).show(activity!!.supportFragmentManager, null)
                    }
                    R.id.iBtnAgostockRetryUpload -> {// refresh button for the image upload
                        selectedImageCode = SelectedFileCode.AGO_STOCK
                        selectedMediaUri = Uri.parse(listData[listData.size - 2].stock!!.agoStockImageUri)
                        uploadFile()
                    }
                    // This handler reads the signed document from the clicked row rather than from
                    // size-1.
                    R.id.iBtnFullScreenSignedDoc -> {//Signed document image in full screen
                        if(listData[position].signedDocObject!!.signedDocUriPath != null){ // usable by Uri
                            FullScreenImageDialog.newInstance(context!!, listData[position].signedDocObject!!.signedDocUriPath,false, true).show(activity!!.supportFragmentManager, null)
                        }else
                        FullScreenImageDialog.newInstance(
                                context!!,
                                AppConstants.BASE_URL_IMAGE + listData[position].signedDocObject!!.signedImagePath,
                                false
                        )
                                .show(activity!!.supportFragmentManager, null)

                    }
                    R.id.iBtnPriceSuperFullScreen -> { //showing super image in full screen.
                        if(listData[position].prices!!.superImageUri != null)
                            FullScreenImageDialog.newInstance(context!!, listData[listData.size - 3].prices!!.superImageUri ,false, true).show(activity!!.supportFragmentManager, null)
                        else
                            FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[listData.size - 3].prices!!.superImageUrl, false).show(activity!!.supportFragmentManager, null)

                    }
                    R.id.iBtnPriceSuperRetryUpload -> {//refresh button for image uploadby Uri
                        selectedImageCode = SelectedFileCode.SUPER_PRICE
                        selectedMediaUri = Uri.parse(listData[listData.size - 3].prices!!.superImageUri)
                        uploadFile()
                    }

                    R.id.iBtnStockSuperFullScreen -> { // showing super stock image in full screen by URi.
                        if(listData[position].stock!!.superStockImageUri != null)
                            FullScreenImageDialog.newInstance(context!!, listData[listData.size - 2].stock!!.superStockImageUri ,false, true).show(activity!!.supportFragmentManager, null)
                        else
                            FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[listData.size - 2].stock!!.superStockImageUrl, false).show(activity!!.supportFragmentManager, null)
                    }
                    R.id.iBtnStockSuperRetryUpload -> { // refresh button for image by Uri
                        selectedImageCode = SelectedFileCode.SUPER_STOCK
                        selectedMediaUri = Uri.parse(listData[listData.size - 2].stock!!.superStockImageUri)
                        uploadFile()
                    }

                    R.id.iBtnSuperPlusPriceFullScreen -> { //showing super plus image in full screen.
                        if(listData[position].prices!!.superPlusImageUri != null)
                            FullScreenImageDialog.newInstance(context!!, listData[listData.size - 3].prices!!.superPlusImageUri ,false, true).show(activity!!.supportFragmentManager, null)
                        else
                            FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[listData.size - 3].prices!!.superPlusImageUrl, false).show(activity!!.supportFragmentManager, null)

                    }
                    R.id.iBtnSuperPlusPriceRetryUpload -> {//refresh button for image uploadby Uri
                        selectedImageCode = SelectedFileCode.SUPER_PLUS_PRICE
                        selectedMediaUri = Uri.parse(listData[listData.size - 3].prices!!.superPlusImageUri)
                        uploadFile()
                    }

                    R.id.iBtnSuperPlusStockFullScreen -> { // showing super plus stock image in full screen by URi.
                        if(listData[position].stock!!.superPlusStockImageUri != null)
                            FullScreenImageDialog.newInstance(context!!, listData[listData.size - 2].stock!!.superPlusStockImageUri ,false, true).show(activity!!.supportFragmentManager, null)
                        else
                            FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[listData.size - 2].stock!!.superPlusStockImageUrl, false).show(activity!!.supportFragmentManager, null)
                    }
                    R.id.iBtnSuperPlusStockRetryUpload -> { // refresh button for image by Uri
                        selectedImageCode = SelectedFileCode.SUPER_PLUS_STOCK
                        selectedMediaUri = Uri.parse(listData[listData.size - 2].stock!!.superPlusStockImageUri)
                        uploadFile()
                    }
                    R.id.iBtnVpowerPriceFullScreen -> { //showing vPower image in full screen.
                        if(listData[position].prices!!.vPowerImageUri != null)
                            FullScreenImageDialog.newInstance(context!!, listData[listData.size - 3].prices!!.vPowerImageUri ,false, true).show(activity!!.supportFragmentManager, null)
                        else
                            FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[listData.size - 3].prices!!.vPowerImageUrl, false).show(activity!!.supportFragmentManager, null)

                    }
                    R.id.iBtnVpowerPriceRetryUpload -> {//refresh button for image uploadby Uri
                        selectedImageCode = SelectedFileCode.V_POWER_PRICE
                        selectedMediaUri = Uri.parse(listData[listData.size - 3].prices!!.vPowerImageUri)
                        uploadFile()
                    }
                    R.id.iBtnVpowerStockFullScreen -> {// Image of V Power by URI
                        if(listData[position].stock!!.vPowerStockImageUri != null)
                            FullScreenImageDialog.newInstance(context!!,listData[listData.size - 2].stock!!.vPowerStockImageUri ,false, true).show(activity!!.supportFragmentManager, null)
                        else
                            FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[listData.size - 2].stock!!.vPowerStockImageUrl, false).show(activity!!.supportFragmentManager, null)
                    }
                    R.id.iBtnVpowerStockRetryUpload -> {// refresh button for the image upload
                        selectedImageCode = SelectedFileCode.V_POWER_STOCK
                        selectedMediaUri = Uri.parse(listData[listData.size - 2].stock!!.vPowerStockImageUri)
                        uploadFile()
                    }
                    // The signed-document retry reads row size-1, whose local path must be set for
                    // the upload to find a file.
                    R.id.iBtnRetryUploadSignedDoc -> {// refresh button for the image upload
                        selectedImageCode = SelectedFileCode.SIGNED_DOC
                        selectedMediaUri = Uri.parse(listData[listData.size - 1].signedDocObject!!.signedDocUriPath)
                        uploadFile()
                    }
                    // Opens FeedbackActivity. Its result also drives submission once the data has
                    // been validated.
                    R.id.mSelectFeedback -> {
                        showFeedBackAlert()
                    }


                }
            }
        })
    }

    /**
     * Seeds a new visit in edit mode. With no previous visit, or one that has neither tankers nor
     * dispensers, it adds one empty row of each kind and leaves lastTankPosition at 0. Otherwise
     * it builds new rows whose last-value fields come from the previous visit and passes them to
     * loadCachedData, which adds the empty rows.
     */
    private fun addHeaderData() {
        if (!isViewMode) {
            if (lastSiteData == null || (lastSiteData!!.tankers.isNullOrEmpty() && lastSiteData!!.dispensers.isNullOrEmpty())) {
                //No previous readings: add empty blocks
                val tankRow = SiteDataObject()
                tankRow.tank = null
                tankRow.viewType = FormViewType.TANK_VIEW
                tankRow.isContentVisible = true
                // The adapter's copy is already 0 from initAdapter, so only this field needs to be
                // set.
                lastTankPosition = 0

                val dispenserRow = SiteDataObject()
                dispenserRow.dispenser = null
                dispenserRow.viewType = FormViewType.DISPENSER_VIEW
                dispenserRow.isContentVisible = true

                val pricesRow = SiteDataObject()
                pricesRow.viewType = FormViewType.PRICES_VIEW
                pricesRow.prices = Prices()

                val stockRow = SiteDataObject()
                stockRow.viewType = FormViewType.STOCK
                stockRow.stock = Stock()

                val signedDocRow = SiteDataObject()
                signedDocRow.viewType = FormViewType.SIGNED_DOC_VIEW
                signedDocRow.signedDocObject = SignedDocObject()
                listData.add(tankRow)
                listData.add(dispenserRow)
                listData.add(pricesRow)
                listData.add(stockRow)
                listData.add(signedDocRow)
                mAdapter!!.notifyDataSetChanged()
            } else {
                // Previous prices go into the last-price fields for comparison. superPlusPrice is
                // copied into the current super plus price field, so that field starts filled.
                val cachedData = AddSiteData()
                cachedData.lastAgoPrice = lastSiteData!!.agoPrice
                cachedData.lastVpowerPrice = lastSiteData!!.vPowerPrice
                cachedData.lastsuperPrice = lastSiteData!!.superPrice
                cachedData.superPlusPrice = lastSiteData!!.superPlusPrice
                //Append Tanker and other data
                cachedData.tankers = ArrayList()
                cachedData.dispensers = ArrayList()
                // Each previous tanker becomes a new Tanker with its reading, capacity, dip value
                // and received stock as last values. The tank number and type are kept, and the
                // type is locked.
                if (!lastSiteData!!.tankers.isNullOrEmpty()) {
                    for (tanker in lastSiteData!!.tankers!!) {
                        val dataTanker = Tanker()
                        dataTanker.isLockedType = true
                        dataTanker.lastReading = tanker.value
                        dataTanker.lastTankerCapacity = tanker.tankCapacity
                        dataTanker.lastTankerDipValue = tanker.tankDipValue
                        dataTanker.lastVisitDayRecievedStock = tanker.todayReceivedStock
                        dataTanker.tankNo = tanker.tankNo
                        dataTanker.tankerType = tanker.tankerType
                        cachedData.tankers!!.add(dataTanker)
                    }
                }
                // Each previous dispenser becomes a new Dispenser with its type and unit locked
                // and its reading and measurement as last values. Its last tanker number is also
                // preselected as the tank number.
                if (!lastSiteData!!.dispensers.isNullOrEmpty()) {
                    for (dispenser in lastSiteData!!.dispensers!!) {
                        val dataDispenser = Dispenser()

                        dataDispenser.isLockedType = true
                        dataDispenser.lastReading = dispenser.value

                        dataDispenser.dispenserType = dispenser.dispenserType
                        dataDispenser.lastMeasurement = dispenser.measurement
                        dataDispenser.isLockedType = true
                        dataDispenser.isLockedUnit = true
                        dataDispenser.unitNo = dispenser.unitNo
                        dataDispenser.lastTankerNo = dispenser.lastTankerNo
                        dataDispenser.tankNumber = dataDispenser.lastTankerNo
                        cachedData.dispensers!!.add(dataDispenser)
                    }
                }
                // loadCachedData overwrites the selfie fields from its argument, so the values set
                // in argumentsData are passed through here to keep them.
                cachedData.selfieImageUri = selfieUriPath
                cachedData.userSelfie = selfieUrlPath
                loadCachedData(cachedData)
            }
        }
    }

    /**
     * Receives a dispenser index rather than a list index and shifts it past the tank rows.
     * Example: lastTankPosition 2 and position 1 give list row 4. Every action below then works on
     * that row.
     */
    override fun clickedItem(position: Int, id: Int, view: View) {
        selectedDispenserPosition = position + 1 + lastTankPosition
        hideKeyBoard(view)
        when (id) {
            R.id.iBtnAddDispenser -> {
                selectedImageCode = SelectedFileCode.DISPENSER
                startMediaActivity()
            }

            // Shows the local file first, and otherwise the server image.
            R.id.iBtnFullScreen -> {//Showing Full image of dispenser by URi
                if(listData[selectedDispenserPosition].dispenser!!.imageUri != null){
                    FullScreenImageDialog.newInstance(context!!, listData[selectedDispenserPosition].dispenser!!.imageUri,false, true).show(activity!!.supportFragmentManager, null)
                }else
                FullScreenImageDialog.newInstance(
                    context!!,
                        AppConstants.BASE_URL_IMAGE+listData[selectedDispenserPosition].dispenser!!.image,
                    false
                ).show(
                    activity!!.supportFragmentManager, null
                )
            }
            R.id.iBtnFullScreenMeasurement -> {//Showing full screen Image measurement
                if(listData[selectedDispenserPosition].dispenser!!.measurementImageUri != null){
                    FullScreenImageDialog.newInstance(context!!, listData[selectedDispenserPosition].dispenser!!.measurementImageUri, false, true).show(activity!!.supportFragmentManager, null)
                }else
                FullScreenImageDialog.newInstance(
                        context!!,
                        AppConstants.BASE_URL_IMAGE+listData[selectedDispenserPosition].dispenser!!.measurementImage, // measurement image by link
                        false
                ).show(
                        activity!!.supportFragmentManager, null
                )
            }
            // Uploads again the dispenser image already saved locally.
            R.id.iBtnRetryUpload -> { //Dispensor refresh btn
                selectedMediaUri = Uri.parse(listData[selectedDispenserPosition].dispenser!!.imageUri)
                selectedImageCode = SelectedFileCode.DISPENSER
                uploadFile()
            }
            R.id.iBtnRetryUploadMeasurement -> { //Measuring refresh btn
                selectedMediaUri = Uri.parse(listData[selectedDispenserPosition].dispenser!!.measurementImageUri)
                selectedImageCode = SelectedFileCode.DISPENSER_MEASUREMENT
                uploadFile()
            }

            // Each lock flag is set to the inverse of the clicked view's enabled state, so a
            // disabled view records the field as locked.
            R.id.iBtnTankerNoLock -> {
                listData[selectedDispenserPosition].dispenser!!.isLockedTankerNo =
                        !view.isEnabled
            }
            R.id.iBtnTypeLock -> {
                listData[selectedDispenserPosition].dispenser!!.isLockedType =
                        !view.isEnabled
            }
            R.id.iBtnUnitNoLock -> {
                listData[selectedDispenserPosition].dispenser!!.isLockedUnit =
                        !view.isEnabled
            }
            R.id.iBtnAddDispenserMeasurement -> {
                selectedImageCode = SelectedFileCode.DISPENSER_MEASUREMENT
                startMediaActivity()
            }
        }
    }

    /**
     * Here position is used directly as a list index. The unit spinner id sets unitNo, and every
     * other id sets dispenserType.
     */
    override fun spinnerDispenserItemSelected(id: Int, position: Int, item: String) {
        if (id == R.id.etDispensorSpinnerUnit) {
            listData[position].dispenser!!.unitNo = item
        } else {
            listData[position].dispenser!!.dispenserType = item
        }
    }

    /**
     * Inserts a blank Dispenser just before the last dispenser row, which in edit mode is the
     * empty one, so the last three rows stay in place. Example: 8 rows with prices at index 5
     * insert at index 4. Without a prices row at size-3, the insert goes at size-3.
     */
    override fun addDispenser(position: Int) {
        val dispenserRow = SiteDataObject()
        dispenserRow.dispenser = Dispenser()
        dispenserRow.viewType = FormViewType.DISPENSER_VIEW
        listData.add(
            listData.size - if (listData[listData.size - 3].viewType == FormViewType.PRICES_VIEW) 4 else 3,
            dispenserRow
        )
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Asks for confirmation. On yes it removes the row at size-5, which in the edit layout is the
     * dispenser just above the empty dispenser row. Example: with 9 rows it removes index 4,
     * leaving the empty row, prices, stock and signed document as the last four.
     */
    override fun removeDispenser(position: Int) {
        val title = getString(R.string.deleting_dispenser_block)
        val titleMessage = getString(R.string.description_deleting_dispenser_block)
        val positive = getString(R.string.yes)
        val negative = getString(R.string.no)
        DialogUtils.showChoiceDialog(
            activity as AppCompatActivity,
            1,
            title,
            titleMessage,
            positive,
            negative,
            object : AlertOptionDialog.DialogActionSelectedListener {
                override fun onSelectedPositive() {
                    listData.removeAt(listData.size - 5)
                    mAdapter!!.notifyDataSetChanged()
                }

                override fun onSelectedNegative() {}
            })
    }

    /**
     * Here position is a list index, which works because tank rows start at 0.
     */
    override fun clickedTankerItem(position: Int, id: Int, view: View) {

        selectedTankerPosition = position
        hideKeyBoard(view)
        when (id) {
            R.id.iBtnAddTank -> {
                selectedImageCode = SelectedFileCode.TANK
                startMediaActivity()
            }
            R.id.iBtnFullScreen -> {  // Tanker image in full screen
                if(listData[selectedTankerPosition].tank!!.imageUri != null){
                    FullScreenImageDialog.newInstance(context!!, listData[selectedTankerPosition].tank!!.imageUri,false, true).show(activity!!.supportFragmentManager, null)
                }else
                    FullScreenImageDialog.newInstance(context!!, AppConstants.BASE_URL_IMAGE+listData[selectedTankerPosition].tank!!.image, false).show(activity!!.supportFragmentManager, null)
            }
            // Toggles the tank's type lock from its stored value, while the dispenser locks copy
            // the view state instead.
            R.id.tankTypeSpinner -> {
                // toggle the lock of the tank input
                listData[selectedTankerPosition].tank!!.isLockedType =
                        !listData[selectedTankerPosition].tank!!.isLockedType
            }
            // Uploads the saved tank image again. imageUri must be non-null here, or the !!
            // throws.
            R.id.iBtnRetryUpload -> {
                selectedMediaUri = Uri.parse(listData[selectedTankerPosition].tank!!.imageUri!!)
                selectedImageCode = SelectedFileCode.TANK
                uploadFile()
            }
        }
    }

    /**
     * Stores the chosen tank type in the row at that list index.
     */
    override fun spinnerTankerItemSelected(id: Long, position: Int, item: String) {
        listData[position].tank!!.tankerType = item
    }

    /**
     * Inserts before the row at lastTankPosition and then moves that index forward, so the empty
     * tank row stays last in the tank block. Example: rows T0, T1 and an empty row with index 2
     * become T0, T1, new, empty with index 3. The adapter's copy is updated to match.
     */
    override fun addTanker(position: Int) {
        val tankRow = SiteDataObject()
        tankRow.tank = Tanker()
        tankRow.viewType = FormViewType.TANK_VIEW
        listData.add(lastTankPosition, tankRow)
        lastTankPosition++
        mAdapter!!.lastTankPosition = lastTankPosition
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * On confirmation, removes the row at the given list index and moves lastTankPosition back by
     * one. Example: T0, T1 and an empty row with index 2 become T1 and the empty row with index 1
     * after removing index 0.
     */
    override fun removeTanker(position: Int) {
        val title = getString(R.string.deleting_tank_block)
        val titleMessage = getString(R.string.description_deleting_tank_block)
        val positive = getString(R.string.yes)
        val negative = getString(R.string.no)
        DialogUtils.showChoiceDialog(
            activity as AppCompatActivity,
            1,
            title,
            titleMessage,
            positive,
            negative,
            object : AlertOptionDialog.DialogActionSelectedListener {
                override fun onSelectedPositive() {
                    listData.removeAt(position)
                    lastTankPosition--
                    mAdapter!!.lastTankPosition = lastTankPosition
                    mAdapter!!.notifyDataSetChanged()
                }

                override fun onSelectedNegative() {}
            })
    }

    /**
     * Fetches the last visit for the session user and site. The progress dialog stays open until
     * onEvent receives LAST_VISIT_SITE_DETAIL. Offline, it only shows an alert and the list stays
     * empty.
     */
    private fun requestVisitData() {
        if (NetworkConnection.isConnected(context!!)) {
            showProgressDialog(R.string.please_wait)
            NetworkController.getControllerInstance().getLastVisitSiteData(
                    AppSession.getSessionInstance().userData!!.userID,
                    AppSession.getSessionInstance().selectedSite!!.siteID
            )
        } else {
            val msg = getString(R.string.no_internet)
            showAlertDialog(-1, msg, getString(R.string.ok))
        }
    }


    /**
     * Handles results posted over EventBus by response code. A successful site-data submit shows
     * alert 100, and onAlertDismissListener completes the visit when that alert closes. A
     * last-visit result fills the read-only list. A successful site-info submit clears the pending
     * info and calls submitData again, which then sends the readings.
     */
    @Subscribe
    fun onEvent(event: SingleDataEvent<Any?>) {
        if (event.responseCode == ApiCode.ADD_SITE_DATA) {
            dismissProgress()
            if (event.status) {
                val msg = getString(R.string.data_added_success)
                showAlertDialog(100, msg, getString(R.string.ok))
            } else {
                showAlertDialog(-1, event.errorMessage, getString(R.string.ok))
            }
        } else if (event.responseCode == ApiCode.LAST_VISIT_SITE_DETAIL) {
            dismissProgress()
            if (event.status) {
                loadCachedData(event.data as AddSiteData)
            } else {
                val msg = event.errorMessage
                showAlertDialog(101, msg, getString(R.string.ok))
            }
        } else if (event.responseCode == ApiCode.ADD_SITE_INFO) {
            // Update data for pending requests for InfoData
            if (event.status) {
                // Writing an empty string means no info is pending, since onViewCreated loads the
                // stored value only when it is non-empty.
                SharedPreferencesHelper.getInstance().saveString("site_" + AppSession.getSessionInstance().selectedSite!!.siteID, "")
                infoData = null
                submitData()
            } else {
                val msg = event.errorMessage
                showAlertDialog(-1, msg, getString(R.string.ok))
            }
        }
    }

    /**
     * Collects every problem into one message with a line per problem. A missing local document
     * image and a local image without a server path give different messages.
     */
    private fun validateData() {
        isDataValidated = false
        val item = getPreparedSiteData()
        val errorBuilder = StringBuilder()
        if (item.dispensers!!.isEmpty()) {
            errorBuilder.append(getString(R.string.add_one_dispenser_atleast))
        }
        if (item.tankers!!.isEmpty()) {
            if (errorBuilder.isNotEmpty()) errorBuilder.append("\n")
            errorBuilder.append(getString(R.string.add_one_tanker_atleast))
        }
        // Per-item tanker and dispenser checks run only when neither list was empty, so the
        // at-least-one messages are not mixed with item errors.
        if (errorBuilder.isEmpty()) {
            for ((index, tanker) in item.tankers!!.withIndex()) {
                val msg = tanker.validations(index, context!!)
                if (msg.isNotEmpty()) {
                    if (errorBuilder.isNotEmpty()) errorBuilder.append("\n")
                    errorBuilder.append(msg)
                }
            }
            for ((index, dispenser) in item.dispensers!!.withIndex()) {
                val msg = dispenser.validations(index, context!!)
                if (msg.isNotEmpty()) {
                    if (errorBuilder.isNotEmpty()) errorBuilder.append("\n")
                    errorBuilder.append(msg)
                }
            }

        }

        // Prices and stock are checked even when the tanker or dispenser lists are empty.
        var msg = listData[listData.size - 3].prices!!.validations(context!!)
        if (msg.isNotEmpty()) {
            if (errorBuilder.isNotEmpty()) errorBuilder.append("\n")
            errorBuilder.append(msg)
        }

        msg = listData[listData.size - 2].stock!!.validations(context!!)

        if (msg.isNotEmpty()) {
            if (errorBuilder.isNotEmpty()) errorBuilder.append("\n")
            errorBuilder.append(msg)
        }

        if (item.docImageUri == null) {
            if (errorBuilder.isNotEmpty()) errorBuilder.append("\n")
            errorBuilder.append(getString(R.string.add_signed_document))
        } else if (item.signedDocumentImage == null) {
            if (errorBuilder.isNotEmpty()) errorBuilder.append("\n")
            errorBuilder.append(getString(R.string.retry_uploading_doc_image))
        }

        // Errors are shown only when online. Otherwise, including offline with errors,
        // isDataValidated records whether the message was empty and the flow continues. When
        // online, a local selfie that is not yet uploaded goes up first, and its success opens
        // FeedbackActivity. In every other case FeedbackActivity opens right away, and
        // onActivityResult submits only if validation passed.
        if (errorBuilder.isNotEmpty() && NetworkConnection.isConnected(context)) {
            msg = errorBuilder.toString()
            showAlertDialog(
                -1,
                msg,
                getString(R.string.ok)
            )
        } else {
            isDataValidated = errorBuilder.isEmpty()

            if (!selfieUriPath.isNullOrEmpty() && !isSelfieUploaded && NetworkConnection.isConnected(
                    context
                )
            ) {
                // The selfie path is a plain file path, turned into a file Uri for uploadFile.
                selectedMediaUri = Uri.fromFile(File(selfieUriPath!!))
                selectedImageCode = SelectedFileCode.SELFIE
                uploadFile()
            } else {
                showFeedBackAlert()
            }
        }
    }

    /**
     * Passes a copy of the current selection and the view-mode flag. The result comes back to
     * onActivityResult under FEEDBACK_ACTIVITY_CODE.
     */
    private fun showFeedBackAlert() {
        val intent = Intent(context!!, FeedbackActivity::class.java)
        val bundle = Bundle()
        bundle.putString(BundleConstants.ROUTE, "add_data_view")
        bundle.putBoolean("IS_VIEW_MODE", isViewMode)
        bundle.putParcelableArrayList(BundleConstants.DATA, ArrayList(selectedFeedback))
        intent.putExtra(BundleConstants.BUNDLE, bundle)
        startActivityForResult(intent, AppConstants.FEEDBACK_ACTIVITY_CODE)
    }

    /**
     * Sends everything in order and is called again from the upload and event callbacks. Pending
     * site info goes first, and its image is uploaded first when it has no server path. The selfie
     * follows if it is not uploaded, and addSiteData comes last. Example: info with no image
     * starts a SITE_VIEW upload, onFinish calls submitData, which calls submitInfoData, and the
     * ADD_SITE_INFO event clears infoData and calls submitData again, which now reaches the
     * readings.
     */
    private fun submitData() {
        if (NetworkConnection.isConnected(context!!)) {
            showProgressDialog(R.string.please_wait)
            if (infoData != null) { // Check local data pending for submission
                if (infoData!!.image == null) {
                    selectedImageCode = SelectedFileCode.SITE_VIEW
                    // localImageUri is treated as a plain file path.
                    selectedMediaUri = Uri.fromFile(File(infoData!!.localImageUri))
                    uploadFile()
                } else {
                    submitInfoData(infoData!!)
                }
            } else {
                if (!isSelfieUploaded) {
                    selectedMediaUri = Uri.fromFile(File(selfieUriPath!!))
                    selectedImageCode = SelectedFileCode.SELFIE
                    uploadFile()
                } else
                    NetworkController.getControllerInstance()
                            .addSiteData(getPreparedSiteData())
            }
        } else {
            val msg = getString(R.string.no_internet)
            showAlertDialog(-1, msg, getString(R.string.ok))
        }
    }

    /**
     * The reply arrives in onEvent as ADD_SITE_INFO.
     */
    private fun submitInfoData(data: AddSiteInfo) {
        if (NetworkConnection.isConnected(context!!)) {
            NetworkController.getControllerInstance().addSiteInfoData(data)
        } else {
            val msg = getString(R.string.no_internet)
            showAlertDialog(-1, msg, getString(R.string.ok))
        }
    }

    /**
     * Only code 100, shown after the site data was added, has an effect here. The session site
     * takes the feedback and the remarks from the signed-document row, moves to completed, and the
     * activity closes.
     */
    override fun onAlertDismissListener(actionCode: Int) {
        super.onAlertDismissListener(actionCode)
        if (actionCode == 100) {
            AppSession.getSessionInstance().selectedSite!!.feedback = feedbackText
            AppSession.getSessionInstance().selectedSite!!.agentRemarks =
                    listData[listData.size - 1].signedDocObject!!.remarks
            AppSession.getSessionInstance().addSelectedToCompleted()
            closeActivity()
        }
    }

    /**
     * Hides both buttons while the keyboard is open. When it closes, they come back only in edit
     * mode.
     */
    override fun keyBoardIsOpen(flag: Boolean) {
        super.keyBoardIsOpen(flag)
        if (flag) {
            requireView().findViewById<Button>(R.id.btnSubmit).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnSubmitLater).visibility = View.GONE
        } else if (!isViewMode) {
            requireView().findViewById<Button>(R.id.btnSubmit).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnSubmitLater).visibility = View.VISIBLE
        }
    }

    /**
     * Clears isSiteOpen before finishing so the following onPause does not save an in-progress
     * draft over the closed state.
     */
    override fun closeActivity() {
        super.closeActivity()
        isSiteOpen = false
        SharedPreferencesHelper.getInstance().saveSiteState(AppConstants.SITE_STATE_CLOSED)
        activity!!.finish()
    }

    /**
     * Refills selectedFeedback in place so the signed-document row that shares it sees the change.
     * A save-mode result only stores the selection. Otherwise validated data is submitted, and
     * data that is not validated is checked again when online, which shows its errors.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConstants.FEEDBACK_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            selectedFeedback.clear()
            // data and its bundle are dereferenced with !!, so an OK result must carry both.
            val bundle = data!!.getBundleExtra(BundleConstants.BUNDLE)
            selectedFeedback.addAll(bundle!!.getParcelableArrayList<Feedback>(BundleConstants.DATA)!!)
            val isSaveMode = bundle.getBoolean("MODE_SAVE", false)
            if (!isSaveMode && isDataValidated) {
                submitData()
            } else if (!isDataValidated && !isSaveMode && NetworkConnection.isConnected(context)) {
                validateData()
            }
        }
    }

    /**
     * Takes the image picked or captured for selectedImageCode, deletes the picked original, and
     * saves a scaled copy into this site's folder. It puts the copy's local path on the matching
     * field and clears that field's server path until onFinish sets the new one. Tank and
     * dispenser file names carry the list index, so each row gets its own name. Example: a tank at
     * row 1 becomes image_tanker1.jpg, and the signed document is always image_signed.jpg.
     */
    @Throws(IOException::class)
    override fun fileLoadingProcess(resultUri: Uri) {
        selectedMediaUri = resultUri
        val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, selectedMediaUri)
        // Codes with no case below, such as SELFIE, keep the bare image_ name.
        var fileName = "image_"
        if (selectedImageCode == SelectedFileCode.SIGNED_DOC) {
           fileName = "image_signed" +  ".jpg"
        } else if (selectedImageCode == SelectedFileCode.TANK) {
            fileName = "image_tanker" + selectedTankerPosition + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.AGO_PRICE) {
            fileName = "image_" + "ago_price" + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.SUPER_PRICE) {
            fileName = "image_" + "super_price" + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.V_POWER_PRICE) {
            fileName = "image_" + "v_power_price" + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.SUPER_PLUS_PRICE) {
            fileName = "image_" + "super_plus_price" + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.SUPER_PLUS_STOCK) {
            fileName = "image_" + "super_plus_stock" + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.AGO_STOCK) {
            fileName = "image_" + "ago_stock" + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.SUPER_STOCK) {
            fileName = "image_" + "super_stock" + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.V_POWER_STOCK) {
            fileName = "image_" + "v_power_stock" + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.DISPENSER_MEASUREMENT) {
            fileName = "image_dispenser_measure" + selectedDispenserPosition + ".jpg"
        } else if (selectedImageCode == SelectedFileCode.DISPENSER) {
            fileName = "image_dispenser" + selectedDispenserPosition + ".jpg"
        }
        // A null bitmap ends the method with no path stored and no upload.
        if (bitmap != null) {
            ImageUtility.deleteFile(context!!, selectedMediaUri) //remove the originally picked file
            val scaledBitmap = ImageUtility.scaleBitmap(bitmap)
            // selectedMediaUri now points at the saved copy, and uploadFile reads its path.
            selectedMediaUri = ImageUtility.saveImageToSubDirectory(context!!, scaledBitmap, fileName,AppConstants.APP_DIR_NAME , subDirName)
            if (selectedImageCode == SelectedFileCode.SIGNED_DOC) {
                selectedDocUri = selectedMediaUri
                //Set Signature in our List.
                listData[listData.size - 1].signedDocObject!!.signedDocUriPath =
                        selectedMediaUri!!.path
                listData[listData.size - 1].signedDocObject!!.signedImagePath = null
                mAdapter!!.notifyItemChanged(listData.size - 1)
                selectedImageCode = SelectedFileCode.SIGNED_DOC
            } else if (selectedImageCode == SelectedFileCode.TANK) {
                listData[selectedTankerPosition].tank!!.imageUri = selectedMediaUri!!.path
                listData[selectedTankerPosition].tank!!.image = null
                mAdapter!!.notifyItemChanged(selectedTankerPosition)
                selectedImageCode = SelectedFileCode.TANK
            }
            //save uri path for the corresponding image
            else if (selectedImageCode == SelectedFileCode.AGO_PRICE) {
                listData[listData.size - 3].prices!!.agoImageUri = selectedMediaUri!!.path
                listData[listData.size - 3].prices!!.agoImageUrl = null
                mAdapter!!.notifyItemChanged(listData.size - 3)
                selectedImageCode = SelectedFileCode.AGO_PRICE
            } else if (selectedImageCode == SelectedFileCode.SUPER_PRICE) {
                listData[listData.size - 3].prices!!.superImageUri = selectedMediaUri!!.path
                listData[listData.size - 3].prices!!.superImageUrl = null
                mAdapter!!.notifyItemChanged(listData.size - 3)
                selectedImageCode = SelectedFileCode.SUPER_PRICE
            } else if (selectedImageCode == SelectedFileCode.SUPER_PLUS_PRICE) {
                listData[listData.size - 3].prices!!.superPlusImageUri =
                        selectedMediaUri!!.path //Super Plus price Image Uri
                listData[listData.size - 3].prices!!.superPlusImageUrl = null
                mAdapter!!.notifyItemChanged(listData.size - 3)
                selectedImageCode = SelectedFileCode.SUPER_PLUS_PRICE
            } else if (selectedImageCode == SelectedFileCode.V_POWER_PRICE) {
                listData[listData.size - 3].prices!!.vPowerImageUri = selectedMediaUri!!.path //V Power price Image Uri
                listData[listData.size - 3].prices!!.vPowerImageUrl = null
                mAdapter!!.notifyItemChanged(listData.size - 3)
                selectedImageCode = SelectedFileCode.V_POWER_PRICE
            } else if (selectedImageCode == SelectedFileCode.AGO_STOCK) {
                listData[listData.size - 2].stock!!.agoStockImageUri = selectedMediaUri!!.path
                listData[listData.size - 2].stock!!.agoStockImageUrl = null
                mAdapter!!.notifyItemChanged(listData.size - 2)
                selectedImageCode = SelectedFileCode.AGO_STOCK
            } else if (selectedImageCode == SelectedFileCode.SUPER_STOCK) {
                listData[listData.size - 2].stock!!.superStockImageUri = selectedMediaUri!!.path
                listData[listData.size - 2].stock!!.superStockImageUrl = null
                mAdapter!!.notifyItemChanged(listData.size - 2)
                selectedImageCode = SelectedFileCode.SUPER_STOCK
            } else if (selectedImageCode == SelectedFileCode.SUPER_PLUS_STOCK) {
                listData[listData.size - 2].stock!!.superPlusStockImageUri =
                        selectedMediaUri!!.path //Super Plus stock Image Uri
                listData[listData.size - 2].stock!!.superPlusStockImageUrl = null
                mAdapter!!.notifyItemChanged(listData.size - 2)
                selectedImageCode = SelectedFileCode.SUPER_PLUS_STOCK
            } else if (selectedImageCode == SelectedFileCode.V_POWER_STOCK) {
                listData[listData.size - 2].stock!!.vPowerStockImageUri = selectedMediaUri!!.path //V Power stock Image Uri
                listData[listData.size - 2].stock!!.vPowerStockImageUrl = null
                mAdapter!!.notifyItemChanged(listData.size - 2)
                selectedImageCode = SelectedFileCode.V_POWER_STOCK
            } else if (selectedImageCode == SelectedFileCode.DISPENSER_MEASUREMENT) {
                listData[selectedDispenserPosition].dispenser!!.measurementImageUri =
                        selectedMediaUri!!.path
                listData[selectedDispenserPosition].dispenser!!.measurementImage = null
                mAdapter!!.notifyItemChanged(selectedDispenserPosition)
            } else {
                // Any code not matched above, DISPENSER included, writes the dispenser image
                // fields of the selected dispenser row.
                listData[selectedDispenserPosition].dispenser!!.imageUri = selectedMediaUri!!.path
                listData[selectedDispenserPosition].dispenser!!.image  = null
                mAdapter!!.notifyItemChanged(selectedDispenserPosition)
            }
            // The upload starts right after saving, so a captured image needs the network now, or
            // a retry button later.
            uploadFile()
        }
    }

    /**
     * Formats the current time with the default locale. hh is a 12-hour clock and the pattern has
     * no AM/PM marker, so 14:05:09 prints as 02:05:09.
     */
    fun currentDateTime(): String {
        val date: Date = Date() //Todays date
        val sdf = SimpleDateFormat("dd-MM-yyyy hh:mm:ss") // Set in using format
        val formattedDate: String = sdf.format(date)
        println(" C DATE is  " + formattedDate)
        return formattedDate
    }

    /**
     * Uploads the file at selectedMediaUri's path into the folder site_ plus the site ID, then
     * sends the result to the handler for selectedImageCode. The stored server path is that folder
     * plus the returned name: site 42 returning a.jpg stores site_42/a.jpg. A failure leaves the
     * local paths in place, so the retry buttons can send the file again.
     */
    private fun uploadFile() {
        if (NetworkConnection.isConnected(context!!)) {
            showProgressDialog(R.string.please_wait)
            val file = File(selectedMediaUri!!.path!!)
            NetworkController.getControllerInstance()
                .uploadFile(
                        "site_" + siteItem!!.siteID,
                        file,
                        object : ProgressRequestBody.UploadCallbacks {
                            override fun onProgressUpdate(percentage: Int) {}
                            override fun onError(errorMsg: String) {
                                dismissProgress()
                                // Selfie and site-view failures show a try-again message, and
                                // field images show an upload-failed message.
                                if (selectedImageCode == SelectedFileCode.SITE_VIEW || selectedImageCode == SelectedFileCode.SELFIE) {
                                    showAlertDialog(
                                        -1,
                                        getString(R.string.some_error_occured_try_again),
                                        getString(R.string.ok)
                                    )
                                } else {
                                    if (selectedImageCode == SelectedFileCode.SIGNED_DOC) {
                                        signedDocPath = null
                                    }
                                    showAlertDialog(
                                        -1,
                                        getString(R.string.image_uploading_failed),
                                        getString(R.string.ok)
                                    )
                                }
                                selectedImageCode = SelectedFileCode.NONE
                            }

                            // For SITE_VIEW and SELFIE, onFinish continues the submit chain. Every
                            // other code only records the server path on its row and refreshes
                            // that row.
                            override fun onFinish(filePath: String) {

                                val uploadPath =
                                    "site_" + siteItem!!.siteID + "/" + filePath

                                dismissProgress()
                                if (selectedImageCode == SelectedFileCode.SITE_VIEW) {
                                    // When submitData runs again it finds infoData.image set and
                                    // sends the info itself.
                                    infoData!!.image = uploadPath
                                    submitData()
                                } else if (selectedImageCode == SelectedFileCode.SELFIE) {
                                    // Setting the server path and the flag lets submitData skip
                                    // the selfie on its next pass. FeedbackActivity opens again
                                    // here instead of submitting at once.
                                    selfieUrlPath = uploadPath
                                    isSelfieUploaded = true
                                    showFeedBackAlert()
                                } else if (selectedImageCode == SelectedFileCode.SIGNED_DOC) {
                                    // The signed-document row gets its server path, which stops
                                    // validateData's retry message.
                                    signedDocPath = uploadPath
                                    listData[listData.size - 1].signedDocObject!!.signedImagePath =
                                            signedDocPath
                                    mAdapter!!.notifyItemChanged(listData.size - 1)
                                } else if (selectedImageCode == SelectedFileCode.AGO_PRICE) {
                                    listData[listData.size - 3].prices!!.agoImageUrl = uploadPath
                                    mAdapter!!.notifyItemChanged(listData.size - 3)
                                } else if (selectedImageCode == SelectedFileCode.SUPER_PRICE) {
                                    listData[listData.size - 3].prices!!.superImageUrl = uploadPath
                                    mAdapter!!.notifyItemChanged(listData.size - 3)
                                } else if (selectedImageCode == SelectedFileCode.V_POWER_PRICE) {
                                    listData[listData.size - 3].prices!!.vPowerImageUrl = uploadPath
                                    mAdapter!!.notifyItemChanged(listData.size - 3)
                                } else
                                    if (selectedImageCode == SelectedFileCode.SUPER_PLUS_PRICE) {
                                        listData[listData.size - 3].prices!!.superPlusImageUrl = uploadPath
                                        mAdapter!!.notifyItemChanged(listData.size - 3)
                                    } else if (selectedImageCode == SelectedFileCode.AGO_STOCK) {
                                        listData[listData.size - 2].stock!!.agoStockImageUrl = uploadPath
                                        mAdapter!!.notifyItemChanged(listData.size - 2)
                                    } else
                                        if (selectedImageCode == SelectedFileCode.SUPER_STOCK) {
                                            listData[listData.size - 2].stock!!.superStockImageUrl = uploadPath
                                            mAdapter!!.notifyItemChanged(listData.size - 2)
                                        } else
                                            if (selectedImageCode == SelectedFileCode.SUPER_PLUS_STOCK) {
                                                listData[listData.size - 2].stock!!.superPlusStockImageUrl = uploadPath
                                                mAdapter!!.notifyItemChanged(listData.size - 2)
                                            } else
                                                if (selectedImageCode == SelectedFileCode.V_POWER_STOCK) {
                                                    listData[listData.size - 2].stock!!.vPowerStockImageUrl = uploadPath
                                                    mAdapter!!.notifyItemChanged(listData.size - 2)
                                                } else if (selectedImageCode == SelectedFileCode.TANK) {
                                                    listData[selectedTankerPosition].tank!!.image = uploadPath
                                                    mAdapter!!.notifyItemChanged(selectedTankerPosition)
                                                } else {
                                                    // Any other code ends up in this dispenser branch.
                                                    // Only the two dispenser codes write a path, but the
                                                    // row is refreshed either way.
                                                    if (selectedImageCode == SelectedFileCode.DISPENSER_MEASUREMENT) {
                                                        listData[selectedDispenserPosition].dispenser!!.measurementImage =
                                                            uploadPath
                                                    } else if (selectedImageCode == SelectedFileCode.DISPENSER) {
                                                        listData[selectedDispenserPosition].dispenser!!.image =
                                                            uploadPath
                                                    }
                                                    mAdapter!!.notifyItemChanged(selectedDispenserPosition)
                                                }

                                selectedImageCode = SelectedFileCode.NONE
                                Log.d("AddSite", "fileUploaded path = $uploadPath")
                            }
                        })

        } else {
            // Offline, a selfie also gets an alert and a signed document drops its server path.
            // Every case shows a toast, and selectedImageCode is left unchanged.
            if (selectedImageCode == SelectedFileCode.SELFIE) {
                val msg = getString(R.string.no_internet)
                showAlertDialog(-1, msg, getString(R.string.ok))
            } else if (selectedImageCode == SelectedFileCode.SIGNED_DOC) {
                signedDocPath = null
            }
            showToast(R.string.no_internet)
        }
    }


    companion object {

        /**
         * The bundle should carry BundleConstants.ROUTE set to selfie, site_info or home, since
         * argumentsData builds no rows for any other value.
         */
        fun getInstance(data: Bundle): ViewAddReadingDataFragment {
            val fragment = ViewAddReadingDataFragment()
            fragment.arguments = data
            return fragment
        }
    }

}
