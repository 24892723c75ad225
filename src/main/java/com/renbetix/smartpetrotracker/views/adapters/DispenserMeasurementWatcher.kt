package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.SiteDataObject

/**
 * [TextWatcher] that updates the adapter's [SiteDataObject] model and notifies its modify listener
 * whenever the measurement ([Dispenser.measurement]) is updated for the corresponding item in the view.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderDispenser] to get the index of the item from.
 *
 */
class DispenserMeasurementWatcher(private val viewHolder: AddReadingAdapter.ViewHolderDispenser) : TextWatcher {
    /**
     * The row index is read from the holder on every edit rather than fixed at creation, so a
     * recycled holder writes into whichever item it is bound to now.
     */
    override fun afterTextChanged(text: Editable?) {
        // The measurement is stored as raw text without parsing.
        viewHolder.adapter.mDataList!![viewHolder.adapterPosition].dispenser!!.measurement = text.toString()
        // mDataList, the item's dispenser and modifyListener must all be set before editing; each
        // !! throws otherwise.
        viewHolder.adapter.modifyListener!!.onDataModified(viewHolder.adapterPosition, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
