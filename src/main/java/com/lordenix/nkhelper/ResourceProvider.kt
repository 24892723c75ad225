/*
 * Wraps a Context so that callers can look up strings, formatted strings and colors by resource id
 * without holding the Context themselves.
 */
package com.lordenix.nkhelper

import android.content.Context
import android.support.v4.content.ContextCompat

class ResourceProvider(private val mContext: Context) {

    fun getString(resId: Int): String = mContext.getString(resId)
    fun getString(resId: Int, value: String): String = mContext.getString(resId, value)

    fun getColor(resId: Int) = ContextCompat.getColor(mContext, resId)
}
