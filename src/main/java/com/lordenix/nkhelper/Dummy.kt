/*
 * A mutable name and count holder whose text form is its name.
 */
package com.lordenix.nkhelper

class Dummy {
    var name: String? = null
    var dummyCount: Int = 0

    /**
     * Requires name to be set first, because a null name throws here.
     */
    override fun toString(): String {
        return name!!
    }
}
