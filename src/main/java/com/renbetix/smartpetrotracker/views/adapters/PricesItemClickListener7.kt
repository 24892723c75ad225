/*
 * Sends a click from a prices row to the adapter's item-selected listener, together with the row
 * position and the item at that position.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.view.View

internal class PricesItemClickListener7(private  val holder: AddReadingAdapter.ViewHolderPrices):
    View.OnClickListener {
    override fun onClick(v: View) {
        // A null listener means the click is ignored, while mDataList must be non-null.
        if (holder.adapter.recyclerViewItemSelectedListener != null) holder.adapter.recyclerViewItemSelectedListener!!
            .onItemClicked(
                holder.adapterPosition, v.id, holder.adapter.mDataList!!.get(
                    holder.adapterPosition
                )
            )
    }
}
