/*
 * Kinds of form view, each built with a distinct number from 1 to 5.
 */
package com.renbetix.smartpetrotracker.data

enum class FormViewType(value: Int) {
    TANK_VIEW(1),
    DISPENSER_VIEW(2),
    SIGNED_DOC_VIEW(3),
    PRICES_VIEW(4),
    STOCK(5)
}
