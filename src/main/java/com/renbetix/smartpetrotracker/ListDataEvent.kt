package com.renbetix.smartpetrotracker

/**
 * Result of a call that returns a list.
 */
class ListDataEvent<T>(val responseCode: ApiCode, val status: Boolean, val errorMessage: String) {
    var data: List<T>? = null

    constructor(apiCode: ApiCode, status: Boolean, data: List<T>, message: String) : this(apiCode, status, message) {
        this.data = data
    }
}
