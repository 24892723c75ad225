/*
 * Gives screens shared helpers: starting activities with an optional Bundle, placing BaseFragment
 * instances in a container, one reusable progress dialog, toasts, single-button alerts and hiding
 * the keyboard. The fragment methods record the fragment they place in mCurrentFragment. The
 * activity sets itself as the listener of each alert it opens and forwards an alert's id to
 * mCurrentFragment.onAlertDismissListener, so the fragment placed last gets the alert result. The
 * progress dialog is dismissed in onStop.
 */
package com.lordenix.nkhelper.ui.base

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ui.SingleButtonAlert

import kotlin.jvm.JvmOverloads

abstract class BaseActivity : AppCompatActivity(), DialogInterface.OnDismissListener, SingleButtonAlert.AlertActionListener {
    protected var lang = "en"
    protected var mCurrentFragment: BaseFragment? = null
    protected var mProgressDialog: ProgressDialog? = null
    /**
     * Only addFragment updates this; both changeFragment overloads leave it as it was.
     */
    protected var previousFragment: BaseFragment? = null
    protected var singleButtonAlert: SingleButtonAlert? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setLang()
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Dismissing here keeps the progress dialog from staying up while the activity is not
        // visible; the instance is kept for reuse.
        dismissProgress()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @JvmOverloads
    fun launchActivity(className: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(this, className)
        // Extras are nested under one key, so the started activity has to read them with
        // getBundleExtra(BundleConstants.BUNDLE), not from its top-level extras.
        if (bundle != null) intent.putExtra(BundleConstants.BUNDLE, bundle)
        startActivity(intent)
    }

    fun launchActivityForResult(className: Class<*>, bundle: Bundle?, id: Int) {
        val intent = Intent(this, className)
        if (bundle != null) intent.putExtra(BundleConstants.BUNDLE, bundle)
        startActivityForResult(intent, id)
    }

    fun addFragment(fragment: BaseFragment, containerId: Int) {
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.add(containerId, fragment)
        // This adds on top of the container's current content rather than replacing it, and the
        // entry is named by the fragment's tag.
        transaction.addToBackStack(fragment.fragmentTag)
        transaction.commit()
        previousFragment = mCurrentFragment
        mCurrentFragment = fragment
    }

    fun changeFragment(fragment: BaseFragment, containerId: Int) {
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.replace(containerId, fragment)
        // No back stack entry is added, so back can't return to the replaced fragment.
        transaction.commit()
        mCurrentFragment = fragment
    }

    fun changeFragment(fragment: BaseFragment, addToStack: Boolean, childContainerId: Int) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(childContainerId, fragment)
        // With addToStack, an unnamed back stack entry lets back return to the replaced fragment.
        if (addToStack) transaction.addToBackStack(null)
        transaction.commit()
        mCurrentFragment = fragment
    }

    fun showProgressDialog(message: String) {
        // One dialog is created lazily and reused; a call made while it is showing is ignored, so
        // the message that is already showing stays.
        if (mProgressDialog != null) {
            if (mProgressDialog!!.isShowing) return
            mProgressDialog!!.setMessage(message)
            mProgressDialog!!.show()
            // The dismiss listener is attached only when an existing dialog is shown again, after
            // show; onDismiss below has an empty body.
            mProgressDialog!!.setOnDismissListener(this)
        } else {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog!!.setCancelable(false)
            mProgressDialog!!.setMessage(message)
            mProgressDialog!!.show()
        }
    }

    fun showProgressDialog(@StringRes stringResId: Int) {
        showProgressDialog(getString(stringResId))
    }

    fun dismissProgress() {
        if (mProgressDialog != null && mProgressDialog!!.isShowing)
            mProgressDialog!!.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {

    }

    fun showToast(stringId: Int) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    protected fun setLang() {

    }

    fun showAlertDialog(message: String, btnText: String) {
        // Any alert still added is dismissed first, so these methods keep one alert on screen at a
        // time.
        dismissAlert()
        singleButtonAlert = SingleButtonAlert.newInstance(message, btnText)
        singleButtonAlert!!.show(supportFragmentManager, null)
        // Setting the listener after show still works, because the alert reads it only when the
        // button is clicked.
        singleButtonAlert!!.alertActionListener = this
    }

    fun showAlertDialog(dialogId: Int, message: String, positiveButtonText: String) {
        dismissAlert()
        // dialogId is stored in the alert's arguments, so a click comes back through
        // onActionDone(actionId) with this id.
        singleButtonAlert = SingleButtonAlert.newInstance(dialogId, message, positiveButtonText)
        singleButtonAlert!!.show(supportFragmentManager, null)
        singleButtonAlert!!.alertActionListener = this
    }

    private fun dismissAlert() {
        if (singleButtonAlert != null) {
            if (singleButtonAlert!!.isAdded) {
                singleButtonAlert!!.dismiss()
            }
        }
    }

    override fun onActionDone() {

    }

    override fun onActionDone(actionId: Int) {
        // If there is no current fragment, the alert id is dropped.
        if (mCurrentFragment != null) {
            mCurrentFragment!!.onAlertDismissListener(actionId)
        }
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view only supplies the window token; 0 passes no flags.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
