package com.renbetix.smartpetrotracker.views.adapters

import android.view.View

/**
 * [View.OnClickListener] that calls the *onItemClicked* method when one of the items in
 * the view is clicked if there is a listener set to the adapter.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderPrices] to get the index of the item from.
 *
 */
class PricesItemClickListener11(private val viewHolder: AddReadingAdapter.ViewHolderPrices) : View.OnClickListener {
    override fun onClick(view: View) {
        // Without an item-selected listener the click does nothing. Passing view.id lets the
        // callback tell this control from others in the row.
        if (viewHolder.adapter.recyclerViewItemSelectedListener!=null) viewHolder.adapter.recyclerViewItemSelectedListener!!.onItemClicked(viewHolder.adapterPosition, view.id, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }
}
