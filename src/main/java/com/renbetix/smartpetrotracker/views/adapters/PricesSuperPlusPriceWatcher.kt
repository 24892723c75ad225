/*
 * Writes each edit of a prices row's super plus field into that row's prices object as text. It
 * then tells the adapter's modify listener which row and item changed.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher

class PricesSuperPlusPriceWatcher(private  val holder: AddReadingAdapter.ViewHolderPrices) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        (holder.adapter.mDataList!!.get(holder.adapterPosition).prices)!!.superPlusPrice = s.toString()
        // The listener is called after the write, so it sees the new value, and modifyListener
        // must be set.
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
