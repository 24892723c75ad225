/*
 * A single-button alert dialog that shows a message taken from its argument bundle and reports the
 * button tap to a listener. The companion factories write the message, button text and optional
 * button colour or alert id into the bundle, and onViewCreated reads them back onto the layout. A
 * tap dismisses the dialog and then calls the listener. Callers must set alertActionListener
 * themselves, since it is a plain field and not stored in the bundle.
 */
package com.lordenix.nkhelper.ui.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.R

class AddRemarksAlert : DialogFragment() {
    // -1 means no alert id was passed in the arguments
    private var alertId: Int = -1
    /**
     * If this is still null when the button is tapped, the tap only dismisses the dialog.
     */
    var alertActionListener: AlertActionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_single_btn, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments exist only when the dialog was built by a factory; any key that is absent is
        // skipped, so the layout's own button text and colour stay.
        arguments?.let {
            this.view!!.findViewById<TextView>(R.id.tvAlert).text = arguments!!.getString(BundleConstants.DESCRIPTION)
            if (arguments!!.containsKey(BundleConstants.ALERT_BTN_TEXT))
                this.view!!.findViewById<Button>(R.id.btnAlert).text = arguments!!.getString(BundleConstants.ALERT_BTN_TEXT)
            if (arguments!!.containsKey(BundleConstants.ALERT_BTN_COLOR))
                this.view!!.findViewById<Button>(R.id.btnAlert).setBackgroundColor(arguments!!.getInt(BundleConstants.ALERT_BTN_COLOR))
            if (arguments!!.containsKey(BundleConstants.ID))
                alertId = arguments!!.getInt(BundleConstants.ID)
        }
        // The click handler is attached whether or not arguments were supplied.
        this.view!!.findViewById<Button>(R.id.btnAlert).setOnClickListener {
            onClickDone()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Dismisses first, then always calls the no-argument callback, and calls the id callback only
     * when an id was stored. For example, newInstance(7, "Saved", "OK") leads to onActionDone()
     * and then onActionDone(7), while an id of -1 is treated as no id.
     */
    fun onClickDone() {
        dismiss()
        alertActionListener?.apply {
            onActionDone()
            if (alertId != -1)
                onActionDone(alertId)
        }
    }

    interface AlertActionListener {
        fun onActionDone()
        fun onActionDone(alertId: Int)
    }

    companion object {
        /**
         * Only this factory sets a button colour; the value is passed straight to
         * setBackgroundColor as a colour int.
         */
        fun newInstance(message: String, btnColor: Int, btnText: String): AddRemarksAlert {
            val bundle = Bundle()
            bundle.putString(BundleConstants.DESCRIPTION, message)
            bundle.putInt(BundleConstants.ALERT_BTN_COLOR, btnColor)
            bundle.putString(BundleConstants.ALERT_BTN_TEXT, btnText)
            val alert = AddRemarksAlert()
            alert.arguments = bundle
            return alert
        }

        fun newInstance(message: String, btnText: String): AddRemarksAlert {
            val bundle = Bundle()
            bundle.putString(BundleConstants.DESCRIPTION, message)
            bundle.putString(BundleConstants.ALERT_BTN_TEXT, btnText)
            val alert = AddRemarksAlert()
            alert.arguments = bundle
            return alert
        }

        /**
         * Only this factory stores an id, so only dialogs built here get the id callback.
         */
        fun newInstance(alertId: Int, message: String, btnText: String): AddRemarksAlert {
            val bundle = Bundle()
            bundle.putString(BundleConstants.DESCRIPTION, message)
            bundle.putString(BundleConstants.ALERT_BTN_TEXT, btnText)
            bundle.putInt(BundleConstants.ID, alertId)
            val alert = AddRemarksAlert()
            alert.arguments = bundle
            return alert
        }
    }
}
