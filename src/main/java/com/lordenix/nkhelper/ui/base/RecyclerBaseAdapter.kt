/*
 * Base RecyclerView adapter that holds a nullable data list, an optional context and an item-click
 * listener for subclasses, and declares Filterable while returning no filter.
 */
package com.lordenix.nkhelper.ui.base

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.widget.Filter
import android.widget.Filterable

abstract class RecyclerBaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>(), Filterable {
    var mDataList: List<T>? = null

    var recyclerViewItemSelectedListener: RecyclerViewItemSelectedListener? = null
    protected var mContext: Context? = null

    fun setItemClickListener(listener: RecyclerViewItemSelectedListener) {
        recyclerViewItemSelectedListener = listener
    }

    interface RecyclerViewItemSelectedListener {
        /**
         * Passes the position, an id and the item as Any, so the receiver must cast the data
         * itself.
         */
        fun onItemClicked(position: Int, id: Int, data: Any)
    }

    fun setCopyAllData(data: List<T>) {

    }

    override fun getFilter(): Filter? {
        return null
    }
}
