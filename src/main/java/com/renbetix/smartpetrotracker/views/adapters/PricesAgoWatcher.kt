package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher
import com.renbetix.smartpetrotracker.data.Prices
import com.renbetix.smartpetrotracker.data.SiteDataObject

/**
 * [TextWatcher] that updates the adapter's [SiteDataObject] model and notifies its modify listener
 * whenever the AGO price ([Prices.agoPrice]) for the corresponding item in the view is updated.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderPrices] to get the index of the item from.
 *
 */
class PricesAgoWatcher(private val viewHolder: AddReadingAdapter.ViewHolderPrices) : TextWatcher {
    override fun afterTextChanged(text: Editable?) {
        // This writes to prices, not dispenser, so the watcher only suits price rows; an item with
        // null prices throws.
        viewHolder.adapter.mDataList!![viewHolder.adapterPosition].prices!!.agoPrice = text.toString()
        // The listener is notified after every edit, with the item holding the new text.
        viewHolder.adapter.modifyListener!!.onDataModified(viewHolder.adapterPosition, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
