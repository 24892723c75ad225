package com.renbetix.smartpetrotracker.views.adapters

import android.view.View

/**
 * [View.OnClickListener] that calls the *onItemClicked* method when one of the items in
 * the view is clicked if there is a listener set to the adapter.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderPrices] to get the index of the item from.
 *
 */
class PricesItemClickListener12(private val viewHolder: AddReadingAdapter.ViewHolderPrices) : View.OnClickListener {
    override fun onClick(view: View) {
        // Clicks are ignored if no item-selected listener is set. view.id identifies which control
        // in the row was pressed.
        if (viewHolder.adapter.recyclerViewItemSelectedListener!=null) viewHolder.adapter.recyclerViewItemSelectedListener!!.onItemClicked(viewHolder.adapterPosition, view.id, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }
}
