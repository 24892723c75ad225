/*
 * Forwards a tap on a prices row to the adapter's item-selected listener, passing the row
 * position, the tapped view's id and that row's data item.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.view.View

internal class PricesItemClickListener16(private  val holder: AddReadingAdapter.ViewHolderPrices):
    View.OnClickListener {
    override fun onClick(v: View) {
        // The tap is dropped when no listener is set.
        if (holder.adapter.recyclerViewItemSelectedListener != null) holder.adapter.recyclerViewItemSelectedListener!!
            .onItemClicked(
                holder.adapterPosition, v.id, holder.adapter.mDataList!!.get(
                    holder.adapterPosition
                )
            )
    }
}
