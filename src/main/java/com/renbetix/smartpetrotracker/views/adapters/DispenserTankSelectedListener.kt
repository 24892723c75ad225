package com.renbetix.smartpetrotracker.views.adapters

import android.view.View
import android.widget.AdapterView
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.SiteDataObject

/**
 * [AdapterView.OnItemSelectedListener] that updates the adapter's [SiteDataObject] model and notifies
 * its modify listener whenever the associated tank number ([Dispenser.tankNumber]) is updated for the
 * corresponding item in the view.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderDispenser] to get the index of the item from.
 *
 */
class DispenserTankSelectedListener(private val viewHolder: AddReadingAdapter.ViewHolderDispenser) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Spinner positions start at zero but tank numbers start at one: position 0 stores "1",
        // position 2 stores "3". The spinner must therefore list tanks in order from the first.
        viewHolder.adapter.mDataList!![viewHolder.adapterPosition].dispenser!!.tankNumber = (position+1).toString()
        // The notification follows the write so the listener receives the updated tank number.
        viewHolder.adapter.modifyListener!!.onDataModified(viewHolder.adapterPosition, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }
}
