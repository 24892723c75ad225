/*
 * SiteDataObject groups one form entry: a view type, defaulting to DISPENSER_VIEW, a
 * content-visibility flag, and optional dispenser, stock, prices, tank and signed-document data.
 */
package com.renbetix.smartpetrotracker.data

class SiteDataObject {
    var signedDocObject: SignedDocObject? = null
    var viewType: FormViewType = FormViewType.DISPENSER_VIEW
    var isContentVisible: Boolean = false
    var dispenser: Dispenser? = null
    var stock: Stock? = null
    var prices: Prices? = null
    var tank: Tanker? = null
}
