package com.renbetix.smartpetrotracker.views

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.Bundle
import android.widget.TextView

import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.SharedPreferencesHelper
import com.renbetix.smartpetrotracker.data.UserData
import com.renbetix.smartpetrotracker.views.home.HomeActivity
import com.renbetix.smartpetrotracker.views.login.LoginActivity
import com.lordenix.nkhelper.ui.base.SplashBase
import com.google.gson.Gson

/**
 * Shows the app name on the splash layout, waits through SplashBase's runDelay, then routes the
 * user. A stored security header leads to HomeActivity, and a missing one leads to LoginActivity.
 */
class SplashActivity : SplashBase() {
    private val ALARM_MANAGER_INTERVAL = 15000
    private val PERMISSION_REQUEST_CODE = 1
    private val PERMISSIONS_REQUEST_LOCATION = 2
    private val MY_PERMISSIONS_REQUEST_CODE = 123
    private var alarmManager: AlarmManager? = null
    private var alarmIntent: PendingIntent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<TextView>(R.id.tvSplashTitle).text = getString(R.string.app_name)
        runDelay()
    }

    /**
     * With a header present, the stored user JSON is parsed with Gson into UserData and placed in
     * AppSession with the token, so screens that read userData have it. If the stored JSON is
     * null, Gson returns null and the session user is null.
     */
    override fun onDelayComplete() {
        val authToken = SharedPreferencesHelper.getInstance().securityHeader
        if (authToken != null) {
            val jsonData: String? = SharedPreferencesHelper.getInstance().userData
            val user = Gson().fromJson(jsonData, UserData::class.java)
            AppSession.getSessionInstance().userData = user
            AppSession.getSessionInstance().authToken = authToken
            launchActivity(HomeActivity::class.java)
        } else launchActivity(LoginActivity::class.java)

        // Finishing the splash removes it from the back stack, so pressing back on the next screen
        // does not return here.
        finish()
    }

}
