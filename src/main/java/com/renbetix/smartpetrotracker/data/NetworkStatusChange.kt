/*
 * Holds a single network status flag, which defaults to false.
 */
package com.renbetix.smartpetrotracker.data

class NetworkStatusChange {
    var status: Boolean = false
}
