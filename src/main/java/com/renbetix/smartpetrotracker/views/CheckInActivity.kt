package com.renbetix.smartpetrotracker.views

import android.os.Bundle

import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.views.base.LocationUpdateListenerActivity

/**
 * Hosts CheckInFragment, which reads the latest fix from cLat and cLng. changeFragment makes it the
 * current fragment, so alert ids reach it.
 */
class CheckInActivity : LocationUpdateListenerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)
        changeFragment(CheckInFragment(), R.id.fragmentContainer)
    }
}
