/*
 * Saves each edit of a stock row's ago field as text on the row's stock object. It then notifies
 * the adapter's modify listener with the row position and the changed item.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher

class StockAgoStockWatcher(private  val holder: AddReadingAdapter.ViewHolderStock) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        (holder.adapter.mDataList!!.get(holder.adapterPosition)
            .stock)!!.agoStock = s.toString()

        // The call comes after the write, so the listener gets the new stock value, and it needs a
        // non-null modifyListener.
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
