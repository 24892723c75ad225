package com.lordenix.nkhelper.ui.base

import android.os.Handler
import android.os.Looper

/**
 * Base for a splash screen: runDelay() calls onDelayComplete() on the main looper once
 * SPLASH_DELAY has passed.
 */
abstract class SplashBase : BaseActivity() {

    fun runDelay() {
        Handler(Looper.getMainLooper()).postDelayed({ onDelayComplete() }, SPLASH_DELAY)
    }

    abstract fun onDelayComplete()

    companion object {
        const val SPLASH_DELAY = 2000L
    }
}
