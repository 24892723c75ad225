/*
 * Attachment kinds, each with an integer code. The code is only a constructor parameter, not a
 * property, so it cannot be read from outside.
 */
package com.renbetix.smartpetrotracker

enum class SelectedFileCode(code: Int) {
    SELFIE(1), SITE_VIEW(2), DISPENSER(3), DISPENSER_MEASUREMENT(4), TANK(5), SIGNED_DOC(6),
    PROFILE(7), AGO_PRICE(8), SUPER_PRICE(9), V_POWER_PRICE(11), AGO_STOCK(12), SUPER_STOCK(13),
    V_POWER_STOCK(14), SUPER_PLUS_PRICE(21), SUPER_PLUS_STOCK(22), NONE(20)
}
