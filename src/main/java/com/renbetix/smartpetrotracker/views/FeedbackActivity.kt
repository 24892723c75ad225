/*
 * Hosts a FeedbackFragment built from the bundle nested in the launching intent. It registers
 * itself as the fragment's listener and shows it in fragmentContainer under a toolbar with an up
 * button.
 */
package com.renbetix.smartpetrotracker.views

import android.os.Bundle
import android.view.MenuItem
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Feedback
import com.renbetix.smartpetrotracker.views.base.AppBaseActivity
import com.lordenix.nkhelper.BundleConstants
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : AppBaseActivity(), FeedbackFragment.FeedBackListListener {
    override fun onSelectedFeedback(feedback: List<Feedback>, remarks: String) {
    }

    // Set in onCreate and also stored in mCurrentFragment, which is what changeFragment receives.
    private var fragment: FeedbackFragment? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        //Setup Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        connectionCheckEnabled = false
        var bundle: Bundle? = null
        if (intent.extras != null) {
            bundle = intent.extras!!.getBundle(BundleConstants.BUNDLE)
        }

        // The nested bundle is required: with no extras, or no bundle under
        // BundleConstants.BUNDLE, the !! throws.
        fragment = FeedbackFragment.getInstance(bundle!!)
        mCurrentFragment = fragment
        fragment?.listener = this
        changeFragment(mCurrentFragment!!, R.id.fragmentContainer)
    }



    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // Up navigation just finishes this activity, and the superclass result is still
            // returned.
            android.R.id.home -> {
                this.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }



}
