/*
 * Copies every change in a prices row's super price field into the row's prices object as a
 * string. It then reports the row and the updated item to the adapter's modify listener.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher

class PricesSuperPriceWatcher(private  val holder: AddReadingAdapter.ViewHolderPrices) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        (holder.adapter.mDataList!!.get(holder.adapterPosition).prices)!!.superPrice = s.toString()
        // The notification follows the write, so the listener gets the updated price, and it
        // requires a non-null modifyListener.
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
