/*
 * Starts SplashActivity under Robolectric and checks which screen it starts next.
 * nextScreenAfterSplash runs the main looper for SplashBase.SPLASH_DELAY and reads the next
 * started activity's intent from the shadow. With no stored session the next screen is
 * LoginActivity. With a token and user JSON saved in SharedPreferencesHelper it is HomeActivity,
 * and that screen is then built from the same intent to check the user name in its drawer header.
 */
package com.renbetix.smartpetrotracker.views

import android.os.Looper
import android.widget.TextView
import com.google.gson.Gson
import com.lordenix.nkhelper.ui.base.SplashBase
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.SharedPreferencesHelper
import com.renbetix.smartpetrotracker.TestServer
import com.renbetix.smartpetrotracker.views.home.HomeActivity
import com.renbetix.smartpetrotracker.views.login.LoginActivity
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J1: the launcher screen routes to Login, or to Home when a session is stored. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        TestServer.reset()
    }

    private fun nextScreenAfterSplash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().let {
        // The routing runs only after the splash delay, so the looper must be advanced at least
        // that far before the next started activity exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashBase.SPLASH_DELAY))
        shadowOf(it).nextStartedActivity
    }

    @Test
    fun withoutSessionOpensLogin() {
        assertEquals(LoginActivity::class.java.name, nextScreenAfterSplash().component!!.className)
    }

    @Test
    fun withStoredSessionOpensHomeWithUserName() {
        val login = TestServer.logIn()
        SharedPreferencesHelper.getInstance().saveSecurityHeader(AppSession.getSessionInstance().authToken)
        SharedPreferencesHelper.getInstance().saveUserData(Gson().toJson(login.userData))
        // Clearing the in-memory session means Home can only know the user through what Splash
        // restores from the saved preferences.
        AppSession.getSessionInstance().clearData()

        val next = nextScreenAfterSplash()
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // Built from the intent Splash started, so Home receives the same extras a real launch
        // would give it.
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        assertEquals("Sara Malik", home.nav_view.getHeaderView(0).findViewById<TextView>(R.id.tvUserName).text.toString())
    }
}
