package com.renbetix.smartpetrotracker.views.adapters

import android.widget.CompoundButton
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.SiteDataObject

/**
 * [CompoundButton.OnCheckedChangeListener] that updates the adapter's [SiteDataObject] model and
 * notifies its modify listener whenever the meter reversed flag ([Dispenser.meterReversed]) is
 * updated for the corresponding item in the view.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderDispenser] to get the index of the item from.
 *
 */
class DispenserMeterReversedListener(private val viewHolder: AddReadingAdapter.ViewHolderDispenser) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The flag is kept as an integer, not a Boolean: unchecked stores 0, checked stores 1.
        viewHolder.adapter.mDataList!![viewHolder.adapterPosition].dispenser!!.meterReversed = if (!isChecked) 0 else 1
        // This also runs when setChecked changes the state from code, so binding a row can notify
        // the listener.
        viewHolder.adapter.modifyListener!!.onDataModified(viewHolder.adapterPosition, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }
}
