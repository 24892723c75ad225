package com.lordenix.nkhelper.ui.base

import android.content.Context
import android.support.annotation.LayoutRes
import android.widget.ArrayAdapter

class SpinnerAdapter<T>(context: Context, @LayoutRes resource: Int, private val mListData: List<T>) : ArrayAdapter<T>(context, resource, mListData) {
    // Leaves the last item out of the count when there is more than one item
    override fun getCount(): Int {
        // For example 4 items give a count of 3, while 1 item stays 1 and an empty list stays 0.
        return if(mListData.size > 1)  mListData.size-1 else mListData.size
    }
}
