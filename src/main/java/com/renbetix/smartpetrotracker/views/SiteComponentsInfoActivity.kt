/*
 * Hosts SiteComponentsInfoFragment in fragmentContainer and sends both the toolbar up button and
 * the back key through a yes/no confirmation. Leaving happens only when the user confirms, and it
 * is handed to the fragment's closeActivity.
 */
package com.renbetix.smartpetrotracker.views

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.views.base.LocationUpdateListenerActivity
import com.lordenix.nkhelper.ui.AlertOptionDialog
import com.lordenix.nkhelper.utilhelper.DialogUtils

class SiteComponentsInfoActivity : LocationUpdateListenerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_site_dispensers_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        // mCurrentFragment must be assigned before changeFragment and before onBackPressed, since
        // both dereference it with !!.
        mCurrentFragment = SiteComponentsInfoFragment()
        changeFragment(mCurrentFragment!!, R.id.fragmentContainer)
        // This turns off the base class's connectionCheckEnabled flag for this screen.
        connectionCheckEnabled = false
    }

    /**
     * Up calls onBackPressed instead of finish, so both exits show the same confirmation.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super.onBackPressed is never called, so the back key alone never closes the screen.
     */
    override fun onBackPressed() {
        DialogUtils.showChoiceDialog(this,
            10,
            getString(R.string.are_you_sure),
            getString(R.string.are_you_sure_to_leave_screen),
            getString(R.string.yes),
            getString(R.string.no),
            object : AlertOptionDialog.DialogActionSelectedListener {
                override fun onSelectedPositive() {
                    mCurrentFragment!!.closeActivity()
                }

                override fun onSelectedNegative() {
                    //no op

                }
            })
    }

}
