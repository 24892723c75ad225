/*
 * Shows a connection-error dialog while the screen is in the foreground and either internet or GPS
 * is unavailable. The activity is registered on the default EventBus from onCreate until
 * onDestroy. It rechecks on each onResume and on each ConnectionStatusChange event, and dismisses
 * the dialog on pause. isOnPauseState stops events that arrive while paused from opening a dialog.
 * Setting connectionCheckEnabled to false turns off the checks and the dismissal.
 */
package com.renbetix.smartpetrotracker.views.base

import android.os.Build
import android.os.Bundle

import com.renbetix.smartpetrotracker.data.ConnectionStatusChange
import com.renbetix.smartpetrotracker.views.dialogs.ConnectionTypes
import com.renbetix.smartpetrotracker.views.dialogs.DialogConnectionErrorFragment
import com.lordenix.nkhelper.ui.base.BaseActivity
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.lordenix.nkhelper.utilhelper.Utils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class AppBaseActivity : BaseActivity() {
    /**
     * True from onPause until the next onResume; read by the ConnectionStatusChange handler.
     */
    var isOnPauseState: Boolean = false
    private var alertConnectionError: DialogConnectionErrorFragment? = null
    var connectionCheckEnabled: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        isOnPauseState = false
        if(connectionCheckEnabled) {
            checkConnections()
        }
    }

    override fun onPause() {
        super.onPause()
        isOnPauseState = true
        if(connectionCheckEnabled) {
            dismissConnectionAlert()
        }
    }

    private fun checkConnections() {
        if(connectionCheckEnabled) {
            val isConnected = NetworkConnection.isConnected(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N // assume true if android 7 or above
            val isGpsEnabled = Utils.checkProviderEnabled(this)

            if (isConnected && isGpsEnabled) {
                dismissConnectionAlert()
            } else {
                // A dialog already showing is dismissed before a new one is created, so repeated
                // failed checks replace the dialog instead of stacking several.
                if (alertConnectionError != null) {
                    alertConnectionError!!.dismiss()
                }

                // The same INTERNET_AND_GPS dialog is shown whichever of the two checks failed.
                alertConnectionError = DialogConnectionErrorFragment.newInstance(ConnectionTypes.INTERNET_AND_GPS)
                alertConnectionError!!.show(supportFragmentManager, null)
            }
        }
    }

    private fun dismissConnectionAlert() {
        if (alertConnectionError != null) {
            alertConnectionError!!.dismiss()
        }
    }

    protected open fun registerOnClickListeners() {

    }

    /**
     * Runs for each ConnectionStatusChange posted on the default bus. While paused it does
     * nothing, and the next onResume runs the check instead.
     */
    @Subscribe
    fun onEvent(connectionStatus: ConnectionStatusChange) {
        if(connectionCheckEnabled && !isOnPauseState) {
            checkConnections()
        }
    }


    @Subscribe
    fun onEvent(str: String) {
    }


}
