package com.renbetix.smartpetrotracker.views.adapters

import android.view.View

/**
 * [View.OnClickListener] that calls the *onItemClicked* method when one of the items in
 * the view is clicked if there is a listener set to the adapter.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderPrices] to get the index of the item from.
 *
 */
class PricesItemClickListener14(private val viewHolder: AddReadingAdapter.ViewHolderPrices) : View.OnClickListener {
    override fun onClick(view: View) {
        // Clicks are ignored while no item-selected listener is set. The callback uses view.id to
        // tell which control in the row fired.
        if (viewHolder.adapter.recyclerViewItemSelectedListener!=null) viewHolder.adapter.recyclerViewItemSelectedListener!!.onItemClicked(viewHolder.adapterPosition, view.id, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }
}
