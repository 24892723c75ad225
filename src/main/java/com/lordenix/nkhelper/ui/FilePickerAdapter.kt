/*
 * Shows a list of MediaItem values in a RecyclerView, one item_file_picker row per entry with the
 * item's icon and title. The constructor stores the list and context in fields inherited from
 * RecyclerBaseAdapter, and onBindViewHolder and getItemCount read them back from there. A tap on a
 * row's card is passed to recyclerViewItemSelectedListener with the position, the id of the tapped
 * view and the item.
 */
package com.lordenix.nkhelper.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lordenix.nkhelper.MediaItem
import com.lordenix.nkhelper.R
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter

class FilePickerAdapter(context: Context, items: List<MediaItem>) : RecyclerBaseAdapter<MediaItem, FilePickerAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These fields are nullable because findViewById returns null when the layout lacks the
         * id; onBindViewHolder unwraps them with !!, so each id must exist in item_file_picker.
         */
        var imvItem: ImageView?
        var tvItemTitle: TextView?
        var cardView: View?

        init {
            imvItem = itemView.findViewById(R.id.imvIcon)
            tvItemTitle = itemView.findViewById(R.id.tvTitle)
            cardView = itemView.findViewById(R.id.cardView)
        }
    }

    init {
        this.mDataList = items
        this.mContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_file_picker, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mDataList!![position]
        holder.imvItem!!.setImageResource(item.icon)
        holder.tvItemTitle!!.text = item.title

        // Each bind sets a new listener that replaces the old one, and it captures the position
        // and item as they were at that bind.
        holder.cardView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                recyclerViewItemSelectedListener?.onItemClicked(position, v.id, item)
            }
        })
    }

    override fun getItemCount(): Int {
        return mDataList!!.size
    }
}
