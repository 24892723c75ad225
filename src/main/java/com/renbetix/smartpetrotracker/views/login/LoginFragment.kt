/*
 * Handles sign-in. The email and password are validated, sent through LoginViewModel when a
 * network connection exists, and the result comes back as an EventBus SingleDataEvent handled in
 * onEvent. A successful login stores the bearer token and user data in AppSession, in
 * SharedPreferencesHelper and through PrefrenceUtils, then opens HomeActivity and finishes the
 * current activity. The skip button opens home directly, and nothing is stored. The validation
 * helper and view model are created in onViewCreated, and only the click handlers use them
 * afterwards.
 */
package com.renbetix.smartpetrotracker.views.login

import android.os.Bundle
import android.os.Handler
import android.support.graphics.drawable.VectorDrawableCompat
import android.telecom.TelecomManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.SharedPreferencesHelper
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.Utils
import com.renbetix.smartpetrotracker.data.LoginResp
import com.renbetix.smartpetrotracker.tracker.Constants
import com.renbetix.smartpetrotracker.tracker.PrefrenceUtils
import com.renbetix.smartpetrotracker.viewmodels.LoginViewModel
import com.renbetix.smartpetrotracker.views.base.AppBaseFragment
import com.renbetix.smartpetrotracker.views.home.HomeActivity
import com.lordenix.nkhelper.ValidationHelper
import com.lordenix.nkhelper.utilhelper.NetworkConnection
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_login.*
import org.greenrobot.eventbus.Subscribe

/**
 * A simple [Fragment] subclass.
 *
 */
class LoginFragment : AppBaseFragment() {
    /**
     * Created in onViewCreated. validateData dereferences it with !!.
     */
    var validationHelper: ValidationHelper? = null
    /**
     * Assigned after registerUiEvents, but only click handlers use it, and those run after
     * onViewCreated returns.
     */
    var viewModel: LoginViewModel? = null
    var telecomManager: TelecomManager? = null

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        validationHelper = ValidationHelper(context!!)
        // VectorDrawableCompat loads the vector icons in a way that also works on platform
        // versions without native vector drawable support.
        mtf_email.image.setImageDrawable(VectorDrawableCompat.create(resources,
                R.drawable.ic_email,
                null))
        mtf_password.image.setImageDrawable(VectorDrawableCompat.create(resources,
                R.drawable.ic_lock,
                null))
        registerUiEvents()
        viewModel = LoginViewModel()

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    fun setUpDummyData() {
        edtUserName.setText("user@mail.example")
        edtPassword.setText("<password>")
    }


    private fun registerUiEvents() {
        // A tap on the empty background hides the keyboard.
        rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                hideKeyBoard(view)
            }
        })

        btnLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                hideKeyBoard(view)
                // requestLogin runs only when both fields pass. Otherwise validateData has already
                // shown its error dialog.
                if (validateData())
                    requestLogin()
            }
        })

        btnSkip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Skipping opens home without saving any token or user data.
                launchHome()
            }
        })

        edtUserName.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The password field is expanded first, and its input gets focus 500 ms later,
                // after the expand call.
                mtf_password.expand()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        edtPassword.requestFocus()
                    }
                }, 500)
                // Returning false tells the editor the action was not consumed, so the default
                // handling still runs.
                return false
            }
        })
    }


    /**
     * Both checks always run so that every error is gathered into one dialog. errorMessage holds the
     * collected error text, and empty means no errors. The casts assume the helper set each
     * field's error as a String.
     */
    private fun validateData(): Boolean {
        var errorMessage = ""
        var emailValid = validationHelper!!.isEmailValid(edtUserName,
                getString(R.string.enter_valid_email))
        if (!emailValid) {
            errorMessage = edtUserName.error as String
        }

        var passwordValid = validationHelper!!.isPasswordValid(edtPassword,
                getString(R.string.enter_valid_password),
                getString(R.string.min_length_check))
        if (!passwordValid) {
            errorMessage = Utils.appendString(errorMessage, edtPassword.error as String)
        }

        if (errorMessage.isNotEmpty()) {
            showAlertDialog(-1, errorMessage, getString(R.string.ok))
        }
        return emailValid && passwordValid
    }


    private fun requestLogin() {
        // Without a connection no request is sent and no progress dialog appears, so onEvent has
        // nothing to dismiss.
        if (NetworkConnection.isConnected(context!!)) {
            // The dialog stays up until onEvent gets the LOGIN response and dismisses it, on
            // success and on failure alike.
            showProgressDialog(R.string.please_wait)
            viewModel!!.login(edtUserName.text.toString(), edtPassword.text.toString())
        } else {
            showAlertDialog(-1, getString(R.string.no_internet), getString(R.string.ok))
        }
    }


    private fun requestUserInfo() {
        viewModel!!.getUserInfo()
    }

    @Subscribe
    fun onEvent(event: SingleDataEvent<Any>) {
        // Every SingleDataEvent arrives here. Only ApiCode.LOGIN is handled, and any other code is
        // ignored.
        when (event.responseCode) {
            ApiCode.LOGIN -> {
                dismissProgress()
                if (event.status) {
                    val loginResp = event.data as LoginResp
                    // The "Bearer " prefix is added once here, so the session and
                    // saveSecurityHeader both hold the full header value. The !! throws if a
                    // successful response has no token.
                    AppSession.getSessionInstance().authToken = "Bearer " + loginResp.token!!
                    AppSession.getSessionInstance().userData = loginResp.userData!!

                    // The user data is stored as a Gson JSON string.
                    SharedPreferencesHelper.getInstance()
                            .saveUserData(Gson().toJson(loginResp.userData))
                    SharedPreferencesHelper.getInstance()
                            .saveSecurityHeader(AppSession.getSessionInstance().authToken)


                    // A second copy of the token goes under Constants.PREF_TOKEN, and the user ID
                    // is stored as a string under Constants.PREF_USERID.
                    PrefrenceUtils.setTokenPreference(context,
                            Constants.PREF_TOKEN,
                            "Bearer " + loginResp.token)
                    PrefrenceUtils.setUserIDPreference(context,
                            Constants.PREF_USERID,
                            loginResp.userData!!.userID.toString())

                    // Reached only after every store above has run.
                    launchHome()
                } else {
                    // On failure only a toast appears; the entered fields stay as they are, so the
                    // user can retry.
                    showToast(event.errorMessage)
                }

            }
            else -> {}
        }
    }


    private fun launchHome() {
        launchActivity(HomeActivity::class.java)
        // Finishing the hosting activity takes the login screen off the back stack, so Back from
        // home does not return here.
        activity!!.finish()
    }
}
