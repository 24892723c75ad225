package com.renbetix.smartpetrotracker.views.base

import android.view.View

import com.lordenix.nkhelper.ui.base.BaseFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Stays registered on the EventBus from onStart to onStop, so subclasses get events only while
 * visible.
 */
open class AppBaseFragment : BaseFragment() {

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Support library 28's Fragment has no requireView; the subclasses call it as later versions
     * have it.
     */
    fun requireView(): View = view!!

    /**
     * Lets fragments without subscribers of their own register.
     */
    @Subscribe
    fun onEvent(str: String) {
    }
}
