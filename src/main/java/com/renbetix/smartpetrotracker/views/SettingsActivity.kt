/*
 * Builds the settings screen, which has a version label, a mail-based issue report, links to the
 * app's store page and a change-password dialog. The password flow starts when either the reset
 * text or the reset button is tapped. changePassword shows a dialog whose positive button checks
 * the three fields. requestChangePassword then sends a ChangePassword request through
 * NetworkController behind a progress dialog. The reply comes back as a BaseObjEvent on the event
 * bus, where onEvent filters for ApiCode.CHANGE_PASSWORD and shows the outcome. The report and
 * password paths both read AppSession's userData with !!, so they need a logged-in session user.
 */
package com.renbetix.smartpetrotracker.views

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.BaseObjEvent
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.ChangePassword
import com.renbetix.smartpetrotracker.network.NetworkController
import com.renbetix.smartpetrotracker.views.base.AppBaseActivity
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.lordenix.nkhelper.utilhelper.Utils

import org.greenrobot.eventbus.Subscribe

class SettingsActivity : AppBaseActivity() {


    /**
     * The order matters. The layout must be set before any findViewById call, and
     * setSupportActionBar must run before supportActionBar!! is used, or that property is null and
     * the call throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        registerOnClickListeners()
        val appVersionTV: TextView = findViewById(R.id.tvAppVersion)
        appVersionTV.text = "3.11"
    }

    /**
     * The base class's listeners are registered first. The reset and store actions are each bound
     * to both a text view and an image button, so either one triggers the same method.
     */
    override fun registerOnClickListeners() {
        //register listeners
        super.registerOnClickListeners()
        findViewById<Button>(R.id.btnReport).setOnClickListener {

            // The prefilled body appends the session user's full name and email. userData!! throws
            // if no user is stored in AppSession.
            val intent = Utils.getEmailIntent(
                "report@support.example",
                "Report Issue",
                "Write body here\n\nReporter Name:${AppSession.getSessionInstance().userData!!.fullName}\nReporter Email:${AppSession.getSessionInstance().userData!!.email}"
            )
            // If starting the mail intent throws, for example because no app can handle it, the
            // exception is caught and nothing is shown, so the click has no visible effect.
            try {
                startActivity(intent)
            } catch (e: Exception) {

            }

        }

        findViewById<TextView>(R.id.tvResetPass).setOnClickListener { changePassword() }

        findViewById<ImageButton>(R.id.btnResetPassword).setOnClickListener { changePassword() }

        findViewById<TextView>(R.id.tvGoToPlayStore).setOnClickListener { goToPlayStore() }

        findViewById<ImageButton>(R.id.btnGoToPlayStore).setOnClickListener { goToPlayStore() }

    }

    /**
     * This first tries the market: URI, which opens an installed store app. When no activity
     * handles that scheme, ActivityNotFoundException switches to the https store page, which a
     * browser can open.
     */
    private fun goToPlayStore() {
        val appPackageName = "com.renbetix.smartpetrotracker"
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    /**
     * Builds the dialog in code. Three single-line EditTexts share one array that holds a
     * 20-character LengthFilter, so typing stops at 20 characters in each field.
     */
    private fun changePassword() {

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.change_password))
        val etCurrentPass = EditText(this)
        val etNewPass = EditText(this)
        val etConfirmNewPass = EditText(this)
        val lengthFilters = arrayOfNulls<InputFilter>(1)
        lengthFilters[0] = InputFilter.LengthFilter(20)
        etCurrentPass.setSingleLine()
        etCurrentPass.filters = lengthFilters
        etNewPass.setSingleLine()
        etNewPass.filters = lengthFilters
        etConfirmNewPass.setSingleLine()
        etConfirmNewPass.filters = lengthFilters
        etCurrentPass.hint = getString(R.string.current_password)
        etNewPass.hint = getString(R.string.new_password)
        etConfirmNewPass.hint = getString(R.string.confirm_password)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // setPadding takes pixels, so the side inset is 20 px rather than 20 dp.
        layout.setPadding(20, 0, 20, 0)
        layout.addView(etCurrentPass)
        layout.addView(etNewPass)
        layout.addView(etConfirmNewPass)
        dialogBuilder.setView(layout)
        // With cancelable off, the back key and outside taps do not close the dialog; only its
        // buttons can.
        dialogBuilder.setCancelable(false)
        // validation is done in the button's own click listener set below
        dialogBuilder.setPositiveButton(
            getString(R.string.yes)
        ) { _, _ -> }
        dialogBuilder.setNegativeButton(getString(R.string.no)) { dialogInterface, _ ->
            dialogInterface.cancel()
        }

        // The dialog must be shown before getButton is called, because the buttons may not exist
        // until then; that is also why the button calls below use ?..
        val dialog = dialogBuilder.create()
        dialog.show()

        val positiveButton = dialog
            .getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog
            .getButton(AlertDialog.BUTTON_NEGATIVE)

        positiveButton?.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        // This listener replaces the builder's no-op handler after show, so tapping yes no longer
        // closes the dialog by itself. It only closes through cancel once every check passes,
        // which keeps the typed values on error. Example: new "abc" sets only the min-length error
        // and skips the match check. New "abcdef" with confirm "abcdeg" sets the mismatch error.
        // The current password is checked separately, so two fields can show errors at once.
        positiveButton?.setOnClickListener {
            val currentPasswordText = etCurrentPass.text.toString()
            var errorOccurred = false
            val newPasswordText = etNewPass.text.toString()
            val confirmPasswordText = etConfirmNewPass.text.toString()
            if (newPasswordText.length < 6) {
                etNewPass.error = getString(R.string.min_length_check)
                errorOccurred = true
            } else if (confirmPasswordText != newPasswordText) {
                etConfirmNewPass.error = getString(R.string.password_not_matching)
                errorOccurred = true
            }

            // The isEmpty test is already covered by length < 6, so the current password must have
            // at least 6 characters.
            if (currentPasswordText.isEmpty() || currentPasswordText.length < 6) {
                etCurrentPass.error = getString(R.string.min_length_check)
                errorOccurred = true
            }
            if (!errorOccurred) {

                // The dialog is closed before the request is sent, so the fields are gone whatever
                // the network outcome is.
                dialog.cancel()
                requestChangePassword(
                    ChangePassword(
                        AppSession.getSessionInstance().userData!!.userID, currentPasswordText, newPasswordText
                    )
                )

            }

        }

        negativeButton?.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))


        // Password input types and transformation methods are applied after show, and they still
        // mask text in the visible fields.
        etCurrentPass.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        etNewPass.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        etConfirmNewPass.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD


        etNewPass.transformationMethod = PasswordTransformationMethod.getInstance()
        etCurrentPass.transformationMethod = PasswordTransformationMethod.getInstance()
        etConfirmNewPass.transformationMethod = PasswordTransformationMethod.getInstance()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The progress dialog shown here is only dismissed in onEvent. When offline, no request is
     * made and only an alert appears.
     */
    private fun requestChangePassword(changePasswordRequest: ChangePassword) {
        if (NetworkConnection.isConnected(this)) {
            showProgressDialog(R.string.please_wait)
            NetworkController.getControllerInstance().changePassword(changePasswordRequest)
        } else {
            showAlertDialog(
                -1, getString(R.string.no_internet), getString(R.string.ok)
            )
        }
    }

    /**
     * Events with any other responseCode are ignored. For a password reply, a true status shows
     * the success string; otherwise the server's errorMessage is shown in the alert.
     */
    @Subscribe
    fun onEvent(event: BaseObjEvent) {
        if (event.responseCode == ApiCode.CHANGE_PASSWORD) {
            dismissProgress()
            if (event.status) {
                showAlertDialog(
                    -1, getString(R.string.password_changed_successfully), getString(R.string.ok)
                )
            } else {
                showAlertDialog(-1, event.errorMessage, getString(R.string.ok))
            }
        }
    }

}
