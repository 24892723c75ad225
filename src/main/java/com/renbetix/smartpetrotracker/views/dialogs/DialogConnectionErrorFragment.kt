/*
 * Shows a full-screen, non-cancelable dialog that reports missing internet and/or a disabled
 * location provider, driven by a ConnectionTypes argument. newInstance stores the type under
 * "type"; onViewCreated reads it back into alertType, runs the matching checks and builds the
 * message text. On Android N and later INTERNET_AND_GPS is narrowed to GPS_ONLY, so only the
 * location check runs. The enable-location button opens the system location settings and is
 * visible only while the provider is off.
 */
package com.renbetix.smartpetrotracker.views.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.renbetix.smartpetrotracker.R
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.lordenix.nkhelper.utilhelper.Utils

/**
 * Android Dialog Fragment to show location enable button and errors.
 *
 */
class DialogConnectionErrorFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window styling happens before inflation, since requestFeature must be called before
        // content is added to the window.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#A0FFFFFF")))
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return inflater.inflate(R.layout.dialog_connection_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If Location is off then Enable Location Button will always be Visible.
        val isLocationEnable = Utils.checkProviderEnabled(activity!!)
        if(isLocationEnable){
            view.findViewById<Button>(R.id.btnEnableLocation).visibility = View.GONE
        } else {
            view.findViewById<Button>(R.id.btnEnableLocation).visibility = View.VISIBLE
        }

        val args = arguments
        // Without arguments alertType keeps its field default, INTERNET_ONLY.
        if(args != null) {
            alertType = args.getSerializable("type") as ConnectionTypes
        }

        var msg = ""
        // For example, INTERNET_AND_GPS on API 24 becomes GPS_ONLY, so the network check below is
        // skipped.
        if(alertType == ConnectionTypes.INTERNET_AND_GPS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            alertType = ConnectionTypes.GPS_ONLY
        }

        // msg stays empty when the device is connected, so the text view may end up blank.
        if(alertType == ConnectionTypes.INTERNET_ONLY || alertType == ConnectionTypes.INTERNET_AND_GPS){
            if( !NetworkConnection.isConnected(activity!!)){
                msg = activity!!.getString(R.string.connection_error)
            }
        }

        if(alertType == ConnectionTypes.GPS_ONLY || alertType == ConnectionTypes.INTERNET_AND_GPS){
            if(!(Utils.checkProviderEnabled(activity!!))){
                // The newline appears only when both messages apply, for example INTERNET_AND_GPS
                // below N with no network and location off.
                if(msg.isNotEmpty()){
                    msg += "\n"
                }
                msg += activity!!.getString(R.string.location_off_error)
            }
        }

        view.findViewById<TextView>(R.id.tvErrorMessage).text = msg
        // registerOnClickListeners uses view!!, so it must run only after onCreateView has
        // returned the inflated view.
        registerOnClickListeners()

    }

    override fun onStart() {
        super.onStart()
        // The window is stretched to fill the screen each time the dialog starts; isCancelable
        // false stops back presses and outside touches from dismissing it.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.isCancelable = false;
    }

    fun registerOnClickListeners() {
        view!!.findViewById<Button>(R.id.btnEnableLocation).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The message is built only in onViewCreated, so returning from the settings
                // screen does not refresh it.
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                activity!!.startActivity(intent)
            }
        })
    }
    var alertType: ConnectionTypes = ConnectionTypes.INTERNET_ONLY


    companion object {

        /**
         * The enum is passed as Serializable in the arguments bundle, so the type is still
         * available when the fragment is recreated.
         */
        fun newInstance( errorType: ConnectionTypes): DialogConnectionErrorFragment {
            val fragment = DialogConnectionErrorFragment()
            val args = Bundle()
            args.putSerializable("type", errorType)
            fragment.arguments = args
            return fragment
        }
    }
}
