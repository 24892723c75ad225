/*
 * Callback for one single-object result; the event it receives may be null.
 */
package com.renbetix.smartpetrotracker

interface SingleDataEventListener<T> {
    fun onEvent(singleDataEvent: SingleDataEvent<T>?)
}
