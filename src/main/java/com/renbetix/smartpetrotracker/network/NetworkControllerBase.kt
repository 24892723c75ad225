/*
 * Wraps API results in events keyed by ApiCode and posts them on the default EventBus, where
 * subscribers to the matching event class receive them. Single-object, list and bare-status
 * results each use their own event class.
 */
package com.renbetix.smartpetrotracker.network

import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.BaseObjEvent
import com.renbetix.smartpetrotracker.ListDataEvent
import com.renbetix.smartpetrotracker.SingleDataEvent

import org.greenrobot.eventbus.EventBus

open class NetworkControllerBase() {

    fun postEventSingleResponse(apiCode: ApiCode, status: Boolean, message: String, data: Any) {
        val event = SingleDataEvent(apiCode, status, data, message)
        EventBus.getDefault().post(event)
    }

    fun postEventSingleResponse(apiCode: ApiCode, status: Boolean, message: String) {
        val event = SingleDataEvent<Any>(apiCode, status, message)
        EventBus.getDefault().post(event)
    }

    /**
     * The star projection accepts a list of any element type, so the element type is not checked
     * here.
     */
    fun postEventListResponse(apiCode: ApiCode, status: Boolean, message: String, data: List<*>) {
        val event = ListDataEvent(apiCode, status, data, message)
        EventBus.getDefault().post(event)
    }

    /**
     * Protected, unlike the list overload that carries data, so only subclasses can post a list
     * event without data.
     */
    protected fun postEventListResponse(apiCode: ApiCode, status: Boolean, message: String) {
        val event = ListDataEvent<Any>(apiCode, status, message)
        EventBus.getDefault().post(event)
    }

    /**
     * Posts only code, status and message, for calls that return no payload.
     */
    protected fun postEventSimpleResponse(apiCode: ApiCode, status: Boolean, message: String) {
        val event = BaseObjEvent(apiCode, status, message)
        EventBus.getDefault().post(event)
    }

}
