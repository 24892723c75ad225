package com.renbetix.smartpetrotracker.views.adapters

import android.view.View
import android.widget.AdapterView
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.SiteDataObject

/**
 * [AdapterView.OnItemSelectedListener] that updates the adapter's [SiteDataObject] model and notifies
 * its modify listener whenever the dispenser type ([Dispenser.dispenserType]) is updated for the
 * corresponding item in the view.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderDispenser] to get the index of the item from.
 *
 */
class DispenserTypeSelectedListener(private val viewHolder: AddReadingAdapter.ViewHolderDispenser) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(adapterView: AdapterView<*>?) {

    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Spinner position maps to a one-letter type code, so the spinner entries must be ordered
        // to match 0 to 3 below. Position 0 and any unexpected position both store A.
        viewHolder.adapter.mDataList!![viewHolder.adapterPosition].dispenser!!.dispenserType =
            when (position) {
                0 -> "A"
                1 -> "V"
                2 -> "S"
                3 -> "P"
                else -> "A"
            }
        // The notification comes after the write, so the listener always sees the new type code.
        viewHolder.adapter.modifyListener!!.onDataModified(viewHolder.adapterPosition, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }
}
