/*
 * Holder for one boolean status flag, false until set.
 */
package com.renbetix.smartpetrotracker.data

class ConnectionStatusChange {

    var status: Boolean = false
}
