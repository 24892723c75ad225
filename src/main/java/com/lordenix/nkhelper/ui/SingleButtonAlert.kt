/*
 * Shows a dialog with one message and one button that the user can't cancel, set up entirely from
 * its arguments Bundle. The newInstance factories fill that Bundle, and onViewCreated reads it
 * back to set the message, the optional button label and colour, and the optional id. The message
 * is rendered as HTML when it contains a bold tag. Pressing the button dismisses the dialog and
 * then calls alertActionListener, which the caller assigns. The id-taking callback is called as
 * well only when an id was supplied.
 */
package com.lordenix.nkhelper.ui

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.R
import com.lordenix.nkhelper.utilhelper.Utils

class SingleButtonAlert : DialogFragment() {
    var alertActionListener: AlertActionListener? = null
    /**
     * -1 marks "no id"; onClickDone skips the id callback in that case, so an id of -1 passed to
     * newInstance acts the same as no id.
     */
    private var alertId = -1

    interface AlertActionListener {
        fun onActionDone()
        /**
         * When an id is set, both overloads fire on a click: the no-argument one first, then this
         * one.
         */
        fun onActionDone(alertId: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_single_btn, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments != null) {
            val description = arguments!!.getString(BundleConstants.DESCRIPTION)
            // Only a literal <b> tag switches to HTML, and newlines then become <br> because HTML
            // rendering would collapse them. description!! throws if the arguments lack
            // DESCRIPTION, which each factory sets.
            if (description!!.contains("<b>")) {
                getView()!!.findViewById<TextView>(R.id.tvAlert).text = Utils.fromHtml(description.replace("\n", "<br>"))
            } else {
                getView()!!.findViewById<TextView>(R.id.tvAlert).text = description
            }

            if (arguments!!.containsKey(BundleConstants.ALERT_BTN_TEXT)) {
                getView()!!.findViewById<Button>(R.id.btnAlert).text = arguments!!.getString(BundleConstants.ALERT_BTN_TEXT)
            }

            // The colour is a color value, not a resource id, since it goes straight to
            // setBackgroundColor.
            if (arguments!!.containsKey(BundleConstants.ALERT_BTN_COLOR)) {
                getView()!!.findViewById<Button>(R.id.btnAlert).setBackgroundColor(arguments!!.getInt(BundleConstants.ALERT_BTN_COLOR))
            }

            // Only the id-taking factory stores ID; without it alertId stays -1.
            if (arguments!!.containsKey(BundleConstants.ID))
                alertId = arguments!!.getInt(BundleConstants.ID)
        }

        val tvAlert = getView()!!.findViewById<TextView>(R.id.tvAlert)
        // ScrollingMovementMethod lets a long message scroll inside the TextView instead of being
        // cut off.
        tvAlert.movementMethod = ScrollingMovementMethod()

        val btnAlert = getView()!!.findViewById<Button>(R.id.btnAlert)
        btnAlert.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onClickDone()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Both the Dialog and the fragment are made non-cancelable, so back presses and outside
        // touches don't close it and the user closes it with the button.
        this.dialog!!.setCancelable(false)
        isCancelable = false
    }

    fun onClickDone() {
        dismiss()
        if (alertActionListener != null) {
            alertActionListener!!.onActionDone()
            if (alertId != -1)
                alertActionListener!!.onActionDone(alertId)
        }
    }

    companion object {

        /**
         * btnColor is a colour int passed straight to setBackgroundColor; this factory stores no
         * id, so a click fires only onActionDone().
         */
        fun newInstance(message: String, btnColor: Int, btnText: String): SingleButtonAlert {
            val arguments = Bundle()
            arguments.putString(BundleConstants.DESCRIPTION, message)
            arguments.putInt(BundleConstants.ALERT_BTN_COLOR, btnColor)
            arguments.putString(BundleConstants.ALERT_BTN_TEXT, btnText)
            val fragment = SingleButtonAlert()
            fragment.arguments = arguments
            return fragment
        }


        /**
         * Keeps the button colour from the layout and stores no id, so a click fires only
         * onActionDone().
         */
        fun newInstance(message: String, btnText: String): SingleButtonAlert {
            val arguments = Bundle()
            arguments.putString(BundleConstants.DESCRIPTION, message)
            arguments.putString(BundleConstants.ALERT_BTN_TEXT, btnText)
            val fragment = SingleButtonAlert()
            fragment.arguments = arguments
            return fragment
        }

        /**
         * This is the only factory that stores an id; for example, id 3 makes a click call
         * onActionDone() and then onActionDone(3).
         */
        fun newInstance(id: Int, message: String, btnText: String): SingleButtonAlert {
            val arguments = Bundle()
            arguments.putString(BundleConstants.DESCRIPTION, message)
            arguments.putString(BundleConstants.ALERT_BTN_TEXT, btnText)
            arguments.putInt(BundleConstants.ID, id)
            val fragment = SingleButtonAlert()
            fragment.arguments = arguments
            return fragment
        }
    }
}
