/*
 * Exercises nkhelper's dialogs and fragment switching under Robolectric on a bare BaseActivity.
 * Each test asks the activity or DialogUtils to show something, then idles the main looper so the
 * pending fragment transactions run. It then finds the dialog among the support fragment manager's
 * fragments and presses one of its buttons. It checks both where the answer arrived (a listener or
 * the current fragment) and that the dialog has been removed.
 */
package com.lordenix.nkhelper

import android.os.Bundle
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.widget.Button
import android.widget.TextView
import com.lordenix.nkhelper.ui.AlertOptionDialog
import com.lordenix.nkhelper.ui.SingleButtonAlert
import com.lordenix.nkhelper.ui.base.BaseActivity
import com.lordenix.nkhelper.ui.base.BaseFragment
import com.lordenix.nkhelper.utilhelper.DialogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A bare screen on nkhelper's base activity. */
class HostActivity : BaseActivity() {
    /**
     * The theme is set before super.onCreate so it applies to the views the base activity creates
     * there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/** A screen fragment that keeps the alert ids it is told about. */
class AlertTargetFragment : BaseFragment() {
    /**
     * Keeps every id in arrival order, duplicates included, so the test can tell one report from
     * several.
     */
    val alertIds = mutableListOf<Int>()

    override fun onAlertDismissListener(id: Int) {
        alertIds.add(id)
    }
}

/**
 * The alerts the app's screens show through nkhelper, and how the user's answer comes back; the
 * screen's fragment changes.
 */
@RunWith(RobolectricTestRunner::class)
class NkDialogsTest {
    /**
     * setup drives the activity to resumed, so fragment transactions can commit.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /**
     * DialogFragment.show only schedules its transaction; idling the main looper runs it and any
     * click-triggered dismissals.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reified so filterIsInstance can check the dialog type at run time.
     */
    private inline fun <reified T : DialogFragment> shown(): List<T> =
            activity.supportFragmentManager.fragments.filterIsInstance<T>()

    /**
     * dialog.view exists only after the show transaction has run, so callers idle first.
     */
    private fun click(dialog: DialogFragment, buttonId: Int) {
        dialog.view!!.findViewById<Button>(buttonId).performClick()
        idle()
    }

    @Test
    fun choiceDialogReportsPositiveAndNegativeToItsListener() {
        val answers = mutableListOf<String>()
        val listener = object : AlertOptionDialog.DialogActionSelectedListener {
            override fun onSelectedPositive() {
                answers.add("positive")
            }

            override fun onSelectedNegative() {
                answers.add("negative")
            }
        }

        DialogUtils.showChoiceDialog(activity, 1, "Logout", "Do you really want to logout?", "Yes", "No", listener)
        idle()
        val dialog = shown<AlertOptionDialog>().single()
        assertEquals("Do you really want to logout?", dialog.view!!.findViewById<TextView>(R.id.tvAlert).text.toString())
        assertEquals("Yes", dialog.view!!.findViewById<Button>(R.id.btnOk).text.toString())
        click(dialog, R.id.btnOk)

        // An empty title is passed here. The second dialog reports to the same listener as the
        // first.
        DialogUtils.showChoiceDialog(activity, 2, "", "Leave this screen?", "Yes", "No", listener, false)
        idle()
        click(shown<AlertOptionDialog>().single(), R.id.btnCancel)

        // Exactly one entry per press, in press order, shows each button reported once and to the
        // right callback.
        assertEquals(listOf("positive", "negative"), answers)
        assertTrue(shown<AlertOptionDialog>().isEmpty())
    }

    @Test
    fun singleButtonAlertReportsItsIdToTheCurrentFragment() {
        val fragment = AlertTargetFragment()
        // Makes this fragment the current one, which is where the alert's id is delivered.
        activity.changeFragment(fragment, android.R.id.content)
        activity.showAlertDialog(42, "Session expired", "OK")
        idle()

        val alert = shown<SingleButtonAlert>().single()
        assertEquals("Session expired", alert.view!!.findViewById<TextView>(R.id.tvAlert).text.toString())
        click(alert, R.id.btnAlert)

        // The id given to showAlertDialog comes back unchanged and only once.
        assertEquals(listOf(42), fragment.alertIds)
        assertTrue(shown<SingleButtonAlert>().isEmpty())
    }

    @Test
    fun changeFragmentKeepsTheReplacedFragmentOnlyWhenAsked() {
        // Only the first replacement asks to keep the replaced fragment, so the back stack ends
        // with 1 entry, not 2.
        activity.changeFragment(AlertTargetFragment(), true, android.R.id.content)
        activity.changeFragment(AlertTargetFragment(), false, android.R.id.content)
        idle()
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }
}
