/*
 * Names which connections the error dialog checks: internet, GPS, or both.
 */
package com.renbetix.smartpetrotracker.views.dialogs

enum class ConnectionTypes(value: Int) {
    INTERNET_ONLY(1),
    GPS_ONLY(2),
    INTERNET_AND_GPS(3)
}
