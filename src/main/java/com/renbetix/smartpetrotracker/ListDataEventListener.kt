/*
 * Callback contract for receiving a ListDataEvent that carries non-null data of type T.
 */
package com.renbetix.smartpetrotracker

interface ListDataEventListener<T : Any> {
    fun onEvent(listData: ListDataEvent<T>)
}
