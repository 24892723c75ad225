/*
 * Carries a single location status flag, which defaults to false.
 */
package com.renbetix.smartpetrotracker.data

class LocationStatusChange {
	var status: Boolean = false
}
