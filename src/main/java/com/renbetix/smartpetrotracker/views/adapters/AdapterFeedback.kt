/*
 * Binds Feedback items into RecyclerView rows through the base adapter's mDataList and mContext
 * fields, which init fills before the RecyclerView asks for anything. onCreateViewHolder inflates
 * one row layout and the holder looks up its two text views once. onBindViewHolder then fills them
 * for the row's position, so views stay reusable across recycling.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Feedback
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter

/**
 * Read-only rows of a visit's feedback: the feedback text and, when present, its comment.
 */
class AdapterFeedback(items: List<Feedback>, context: Context) : RecyclerBaseAdapter<Feedback, AdapterFeedback.ViewHolder>() {

    /**
     * The `!!` reads of mDataList in onBindViewHolder and getItemCount rely on this assignment
     * having run.
     */
    init {
        mDataList = items
        mContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_adapter_feedback, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mDataList!![position]
        holder.tvFeedbackText.text = item.feedbackText
        // A null or empty comment hides the view with GONE so the row collapses. Both branches set
        // visibility, otherwise a recycled row hidden for an earlier item would stay hidden.
        if (item.comment.isNullOrEmpty()) {
            holder.tvComment.visibility = View.GONE
        } else {
            holder.tvComment.text = item.comment
            holder.tvComment.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return mDataList!!.size
    }

    /**
     * findViewById runs once per holder, not on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFeedbackText: TextView = itemView.findViewById(R.id.tvFeedbackText)
        val tvComment: TextView = itemView.findViewById(R.id.tvComment)
    }
}
