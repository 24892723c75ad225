/*
 * Starts a login through the shared network controller and relays every data event it receives
 * onto the default EventBus.
 */
package com.renbetix.smartpetrotracker.viewmodels

import com.renbetix.smartpetrotracker.ListDataEvent
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.network.NetworkController
import org.greenrobot.eventbus.EventBus

class LoginViewModel : BaseViewModel() {

    override fun onEvent(singleDataEvent: SingleDataEvent<Any>?) {
        EventBus.getDefault().post(singleDataEvent)
    }

    override fun onEvent(listData: ListDataEvent<Any>) {
        EventBus.getDefault().post(listData)
    }

    fun login(userName: String, password: String) {

        // Passes itself as the listener, so events reaching onEvent are reposted for EventBus
        // subscribers.
        NetworkController.getControllerInstance().login(userName, password, this)
    }

    fun getUserInfo(){

    }
}
