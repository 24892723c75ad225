/*
 * Passes a click on a stock row to the adapter's item-selected listener with the row's position,
 * the clicked view's id and its data item.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.view.View

internal class StockClickListener7(private val holder: AddReadingAdapter.ViewHolderStock) : View.OnClickListener {
    override fun onClick(view: View) {
        // With no listener set, the click is ignored; otherwise mDataList must already be set.
        if (holder.adapter.recyclerViewItemSelectedListener != null)
            holder.adapter.recyclerViewItemSelectedListener!!.onItemClicked(holder.adapterPosition, view.id, holder.adapter.mDataList!![holder.adapterPosition])
    }
}
