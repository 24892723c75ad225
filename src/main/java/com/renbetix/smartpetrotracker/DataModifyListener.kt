package com.renbetix.smartpetrotracker

import com.renbetix.smartpetrotracker.data.FormViewType

/**
 * Reports changes and requests from a list row. Implementations override what they need; the
 * add and view requests do nothing by default.
 */
interface DataModifyListener {
    fun onDataModified(position: Int, obj: Any)

    fun onAddDataRequest(position: Int, viewId: Int) {}

    fun onViewDataRequest(position: Int, viewId: Int, type: FormViewType) {}
}
