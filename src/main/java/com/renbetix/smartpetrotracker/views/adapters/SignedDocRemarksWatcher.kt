/*
 * Mirrors a signed-document row's remarks field into the row's signed document object after every
 * edit. It then passes the row position and item to the adapter's modify listener.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.text.Editable
import android.text.TextWatcher

class SignedDocRemarksWatcher(private  val holder: AddReadingAdapter.ViewHolderSignedDoc) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        (holder.adapter.mDataList!!.get(holder.adapterPosition).signedDocObject)!!.remarks = s.toString()
        // The notification runs after the remarks are stored, so the listener sees the current
        // text, and modifyListener must be set.
        holder.adapter.modifyListener!!.onDataModified(
            holder.adapterPosition,
            holder.adapter.mDataList!!.get(holder.adapterPosition)
        )

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
