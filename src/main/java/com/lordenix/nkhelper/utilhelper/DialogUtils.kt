/*
 * Shows short toasts and the two-button AlertOptionDialog. Each choice-dialog call builds its
 * argument bundle through Utils, creates the dialog from it, shows it on the activity's support
 * fragment manager, and then attaches the caller's listener. The second overload also sets whether
 * the user can dismiss the dialog without choosing.
 */
package com.lordenix.nkhelper.utilhelper

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.lordenix.nkhelper.ui.AlertOptionDialog

object DialogUtils {
    fun showToast(context: Context, string: String) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
    }

    fun showChoiceDialog(context: AppCompatActivity,
                         alertId: Int,
                         title: String,
                         description: String,
                         positiveBtnText: String,
                         negativeBtnText: String,
                         listener: AlertOptionDialog.DialogActionSelectedListener) {
        val dialogBundle = Utils.getAlertOptionDialogBundle(alertId, title, description, positiveBtnText,
                negativeBtnText)
        val alertOptionDialog = AlertOptionDialog.getInstance(dialogBundle)
        // Passing a null tag means the dialog cannot be looked up later by tag through the
        // fragment manager.
        alertOptionDialog.show(context.supportFragmentManager, null)
        alertOptionDialog.dialogActionSelectedListener = listener
    }

    fun showChoiceDialog(context: AppCompatActivity,
                         alertId: Int,
                         title: String,
                         description: String,
                         positiveBtnText: String,
                         negativeBtnText: String,
                         listener: AlertOptionDialog.DialogActionSelectedListener,
                         isCancelable: Boolean) {
        val dialogBundle = Utils.getAlertOptionDialogBundle(alertId, title, description, positiveBtnText,
                negativeBtnText)
        val alertOptionDialog = AlertOptionDialog.getInstance(dialogBundle)
        alertOptionDialog.show(context.supportFragmentManager, null)
        // When false, the back button and touches outside the dialog no longer dismiss it, so the
        // user has to pick one of the two buttons.
        alertOptionDialog.isCancelable = isCancelable
        alertOptionDialog.dialogActionSelectedListener = listener
    }
}
