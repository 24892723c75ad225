package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher
import com.renbetix.smartpetrotracker.data.Dispenser
import com.renbetix.smartpetrotracker.data.SiteDataObject

/**
 * [TextWatcher] that updates the adapter's [SiteDataObject] model and notifies its modify listener
 * whenever the value ([Dispenser.value]) is updated for the corresponding item in the view.
 *
 * @param viewHolder The [AddReadingAdapter.ViewHolderDispenser] to get the index of the item from.
 *
 */
class DispenserValueWatcher(private val viewHolder: AddReadingAdapter.ViewHolderDispenser) : TextWatcher {
    override fun afterTextChanged(text: Editable?) {
        // The value is kept as the raw text, unparsed, in the item the holder is currently bound
        // to.
        viewHolder.adapter.mDataList!![viewHolder.adapterPosition].dispenser!!.value = text.toString()
        // The listener receives the same position and the already updated item. A null
        // modifyListener or dispenser throws here.
        viewHolder.adapter.modifyListener!!.onDataModified(viewHolder.adapterPosition, viewHolder.adapter.mDataList!![viewHolder.adapterPosition])
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
