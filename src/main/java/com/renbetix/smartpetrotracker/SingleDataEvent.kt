package com.renbetix.smartpetrotracker

/**
 * Result of a call that returns one object. Code, status and message live in baseObjEvent.
 */
class SingleDataEvent<T>() {
    var baseObjEvent: BaseObjEvent = BaseObjEvent()
    var data: T? = null

    val responseCode: ApiCode
        get() = baseObjEvent.responseCode
    val status: Boolean
        get() = baseObjEvent.status
    val errorMessage: String
        get() = baseObjEvent.errorMessage

    constructor(apiCode: ApiCode, status: Boolean, message: String) : this() {
        baseObjEvent = BaseObjEvent(apiCode, status, message)
    }

    /**
     * A null message is kept as an empty string.
     */
    constructor(apiCode: ApiCode, status: Boolean, data: T?, message: String?) : this(apiCode, status, message ?: "") {
        this.data = data
    }
}
