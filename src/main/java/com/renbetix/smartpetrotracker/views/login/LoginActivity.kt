package com.renbetix.smartpetrotracker.views.login

import android.os.Bundle

import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.views.base.AppBaseActivity

/**
 * Hosts LoginFragment. changeFragment makes it the current fragment, so alert ids reach it.
 */
class LoginActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        changeFragment(LoginFragment.newInstance(), R.id.fragmentContainer)
    }
}
