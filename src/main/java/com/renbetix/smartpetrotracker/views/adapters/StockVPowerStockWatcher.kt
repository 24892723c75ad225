/*
 * Copies each edit of a stock row's text into the vPowerStock string of that row's stock object,
 * then reports the changed item to the adapter's modify listener.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher

class StockVPowerStockWatcher(private val holder: AddReadingAdapter.ViewHolderStock) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Fires after every edit, so typing three characters writes and reports three times;
     * mDataList, stock and modifyListener must be non-null, and a null Editable is stored as
     * "null".
     */
    override fun afterTextChanged(text: Editable?) {
        holder.adapter.mDataList!![holder.adapterPosition].stock!!.vPowerStock = text.toString()
        holder.adapter.modifyListener!!.onDataModified(holder.adapterPosition, holder.adapter.mDataList!![holder.adapterPosition])
    }

}
