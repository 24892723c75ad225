/*
 * Keeps a prices row's V-Power price in step with its text field by storing the text in the row's
 * prices object after each edit. It then notifies the adapter's modify listener.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher

class PricesVPowerPriceWatcher(private  val holder: AddReadingAdapter.ViewHolderPrices) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        (holder.adapter.mDataList!!.get(holder.adapterPosition).prices)!!.vPowerPrice = s.toString()
        // The listener receives the same item that was just updated, and the call fails if
        // modifyListener is null.
        holder.adapter.modifyListener!!
            .onDataModified(
                holder.adapterPosition,
                holder.adapter.mDataList!!.get(holder.adapterPosition)
            )
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
