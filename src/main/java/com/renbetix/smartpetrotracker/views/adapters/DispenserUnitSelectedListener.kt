package com.renbetix.smartpetrotracker.views.adapters

import android.view.View
import android.widget.AdapterView
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.SiteDataObject

/**
 * [AdapterView.OnItemSelectedListener] that updates the adapter's [SiteDataObject] model and notifies
 * its modify listener whenever the dispenser unit ([Dispenser.unitNo]) is updated for the
 * corresponding item in the view.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderDispenser] to get the index of the item from.
 *
 */
class DispenserUnitSelectedListener(private val viewHolder: AddReadingAdapter.ViewHolderDispenser) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner position indexes dispenserUnits directly, so that list must follow the
        // spinner's order and be at least as long; a shorter list throws
        // IndexOutOfBoundsException.
        viewHolder.adapter.mDataList!![viewHolder.adapterPosition].dispenser!!.unitNo = viewHolder.adapter.dispenserUnits[position]
        // The listener is notified only after the unit is written to the item.
        viewHolder.adapter.modifyListener!!.onDataModified(viewHolder.adapterPosition, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }
}
