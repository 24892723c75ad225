package com.renbetix.smartpetrotracker

/**
 * Result of a call that returns no data: which call, whether it succeeded and, if not, why.
 */
class BaseObjEvent() {
    lateinit var responseCode: ApiCode
    var status: Boolean = false
    var errorMessage: String = ""

    constructor(apiCode: ApiCode, status: Boolean, message: String) : this() {
        this.responseCode = apiCode
        this.status = status
        this.errorMessage = message
    }
}
