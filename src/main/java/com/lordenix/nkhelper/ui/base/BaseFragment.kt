/*
 * Gives screen fragments shared helpers by forwarding navigation, progress-dialog, alert and
 * keyboard calls to the host activity, cast to BaseActivity, so each of those calls throws
 * ClassCastException if the host is any other activity. Child fragments are handled here through
 * the fragment's own childFragmentManager instead. Any progress dialog is dismissed whenever the
 * fragment stops, and empty open hooks are left for subclasses to override.
 */
package com.lordenix.nkhelper.ui.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Toast

abstract class BaseFragment : Fragment() {
    var title: String = ""

    /**
     * Only subclasses can set this; addChildFragment uses it as the back-stack entry name, which
     * may be null.
     */
    var fragmentTag: String? = null
        protected set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Closes a progress dialog opened through this fragment once it is no longer visible, so
        // the dialog does not outlive the screen that showed it.
        dismissProgress()
    }

    protected fun launchActivity(activityClass: Class<*>) {
        (activity as BaseActivity).launchActivity(activityClass)
    }

    protected fun launchActivity(activityClass: Class<*>, bundle: Bundle) {
        (activity as BaseActivity).launchActivity(activityClass, bundle)
    }

    protected fun addFragment(fragment: BaseFragment, containerId: Int) {
        (activity as BaseActivity).addFragment(fragment, containerId)
    }

    protected fun changeFragment(fragment: BaseFragment, containerId: Int) {
        (activity as BaseActivity).changeFragment(fragment, containerId)
    }

    protected fun changeFragment(fragment: BaseFragment, addToStack: Boolean, containerId: Int) {
        (activity as BaseActivity).changeFragment(fragment, addToStack, containerId)
    }

    /**
     * Replaces whatever fills the child container and adds no back-stack entry, so Back will not
     * restore the previous child.
     */
    protected fun changeChildFragment(fragment: BaseFragment, childContainerId: Int) {
        val ft = childFragmentManager.beginTransaction()
        ft.replace(childContainerId, fragment)
        ft.commit()
    }

    protected fun addChildFragment(fragment: BaseFragment, childContainerId: Int) {
        val ft = childFragmentManager.beginTransaction()
        ft.add(childContainerId, fragment)
        // Records the add so that Back pops this child off again.
        ft.addToBackStack(fragment.fragmentTag)
        ft.commit()
    }

    fun onBackPressed() {
        // The !! throws if the fragment is no longer attached to an activity.
        activity!!.onBackPressed()
    }

    protected fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    protected fun showToast(messageResId: Int) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show()
    }

    fun showProgressDialog(message: String) {
        (activity as BaseActivity).showProgressDialog(message)
    }

    /**
     * Resolves the resource to text here, so BaseActivity only ever receives a string.
     */
    fun showProgressDialog(messageResId: Int) {
        (activity as BaseActivity).showProgressDialog(getString(messageResId))
    }

    fun dismissProgress() {
        (activity as BaseActivity).dismissProgress()
    }

    fun showAlertDialog(alertId: Int, message: String, btnText: String) {
        (activity as BaseActivity).showAlertDialog(alertId, message, btnText)
    }

    fun hideKeyBoard(view: View) {
        (activity as BaseActivity).hideKeyboard(view)
    }

    /**
     * No-op by default; subclasses override it to react to keyboard visibility.
     */
    open fun keyBoardIsOpen(isVisible: Boolean) {}

    open fun closeActivity() {}

    open fun onAlertDismissListener(id: Int) {}
}
