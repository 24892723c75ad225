/*
 * Handles a tap on a signed-document row's feedback card. If the row's feedback list has entries
 * and an item-selected listener is set, it reports the row position, the card's id and the row
 * item.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.view.View

internal class SignedDocFeedbackClickListener(private  val holder: AddReadingAdapter.ViewHolderSignedDoc):
    View.OnClickListener {
    override fun onClick(v: View) {
        val feedBackList = holder.adapter.mDataList!!.get(holder.adapterPosition).signedDocObject!!.feedBackList
        // Only open the feedback when there is any
        if (!feedBackList.isNullOrEmpty()) {
            // The card's own id is sent instead of v.id, so the listener gets the feedback card's
            // id whatever view was tapped.
            if (holder.adapter.recyclerViewItemSelectedListener != null) holder.adapter.recyclerViewItemSelectedListener!!
                .onItemClicked(
                    holder.adapterPosition,
                    holder.cardViewFeedback.id,
                    holder.adapter.mDataList!!.get(holder.adapterPosition)
                )
        }
    }
}
