/*
 * Shows a modal two-button confirmation dialog whose title, message, button labels and button
 * background colours all come from the arguments bundle. getInstance attaches the bundle, onCreate
 * copies its entries into fields, and onViewCreated applies them to the inflated layout and routes
 * both button clicks to onClick. Either button dismisses the dialog first and then notifies
 * dialogActionSelectedListener, which must be set before a click for anything to be reported.
 * onStart makes the dialog non-cancelable, so back presses and outside touches do not close it.
 */
package com.lordenix.nkhelper.ui

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.R

class AlertOptionDialog : DialogFragment(), View.OnClickListener {

    /**
     * getString returns null when the key is missing, so this can end up null or stay empty;
     * onViewCreated hides the title view in both cases.
     */
    private var mTitle: String? = ""
    private var mMessage: String? = ""
    /**
     * Zero means no colour was given: onViewCreated sets a background only for non-zero values, so
     * the colour int 0 can never be applied.
     */
    private var endBtnColor: Int = 0
    private var startBtnColor: Int = 0
    /**
     * Null keeps the label defined in the layout.
     */
    private var yesBtnText: String? = null
    private var noBtnText: String? = null
    private var alertId: Int = 0
    var dialogActionSelectedListener: DialogActionSelectedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mTitle = arguments!!.getString(BundleConstants.TITLE)
            mMessage = arguments!!.getString(BundleConstants.DESCRIPTION)
            alertId = arguments!!.getInt(BundleConstants.ID)
            // Each optional entry is read only when present, so absent keys keep the field
            // defaults above.
            if (arguments!!.containsKey(BundleConstants.POSITIVE_BTN_TEXT)) {
                yesBtnText = arguments!!.getString(BundleConstants.POSITIVE_BTN_TEXT)
            }

            if (arguments!!.containsKey(BundleConstants.NEGATIVE_BTN_TEXT)) {
                noBtnText = arguments!!.getString(BundleConstants.NEGATIVE_BTN_TEXT)
            }

            if (arguments!!.containsKey(BundleConstants.POSITIVE_BTN_COLOR)) {
                endBtnColor = arguments!!.getInt(BundleConstants.POSITIVE_BTN_COLOR, 0)
            }

            if (arguments!!.containsKey(BundleConstants.NEGATIVE_BTN_COLOR)) {
                startBtnColor = arguments!!.getInt(BundleConstants.NEGATIVE_BTN_COLOR, 0)
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.dialog_choice_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both texts are set first; the title view is then hidden when the text is null or empty,
        // e.g. a bundle with only DESCRIPTION shows the message alone.
        this.view!!.findViewById<TextView>(R.id.tvTitle).text = mTitle
        this.view!!.findViewById<TextView>(R.id.tvAlert).text = mMessage

        if (mTitle != null) {
            if (mTitle!!.isEmpty()) {
                this.view!!.findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
            }
        } else {
            this.view!!.findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        }


        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (yesBtnText != null) {
            this.view!!.findViewById<Button>(R.id.btnOk).text = yesBtnText
        }
        if (noBtnText != null) {
            this.view!!.findViewById<Button>(R.id.btnCancel).text = noBtnText
        }
        if (startBtnColor != 0) {
            this.view!!.findViewById<Button>(R.id.btnCancel).setBackgroundColor(startBtnColor)
        }
        if (endBtnColor != 0) {
            this.view!!.findViewById<Button>(R.id.btnOk).setBackgroundColor(endBtnColor)
        }
        // adding click listener to the buttons
        this.view!!.findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        this.view!!.findViewById<Button>(R.id.btnCancel).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        dialog!!.setCancelable(false)
    }

    companion object {

        /**
         * The bundle becomes the fragment arguments, which the system restores when it re-creates
         * the fragment, and onCreate reads it from there.
         */
        fun getInstance(bundle: Bundle): AlertOptionDialog {
            val simpleAlertDialog = AlertOptionDialog()
            simpleAlertDialog.arguments = bundle
            return simpleAlertDialog
        }
    }


    /**
     * dismiss runs before the callback; with no listener set, a click only closes the dialog.
     */
    internal fun clickedOk() {
        dismiss()
        dialogActionSelectedListener?.onSelectedPositive()
    }

    internal fun clickedCancel() {
        dismiss()
        dialogActionSelectedListener?.onSelectedNegative()
    }

    interface DialogActionSelectedListener {
        fun onSelectedPositive()

        fun onSelectedNegative()
    }

    /**
     * Clicks from views other than the two buttons match no branch and do nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnCancel -> clickedCancel()

            R.id.btnOk -> clickedOk()

        }
    }
}
