/*
 * Shows a list of feedback strings as checkable rows in a RecyclerView and records which ones the
 * user ticks. The constructor seeds checkedPositions with false for every index. onBindViewHolder
 * restores each row's tick from that map and writes changes back through the checkbox listener, so
 * the selection survives view recycling. When the list is not a rejection, ticking row 3 also
 * reveals a counter and a second checkbox, whose values are kept in extraTanks and
 * extraTanksChecked. getFeedback later reads all three pieces of state to build the selected
 * lines, while taps on a row or its image buttons go to the base adapter's item listener.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import com.renbetix.smartpetrotracker.R
import com.cepheuen.elegantnumberbutton.view.ElegantNumberButton
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter

class FeedbackListAdapter(context: Context, items: List<String>, isRejection: Boolean) : RecyclerBaseAdapter<String, FeedbackListAdapter.ViewHolder>() {

    /**
     * Selection state by list index; every index gets an entry in init, so the !! reads during
     * binding find a key.
     */
    private var checkedPositions = HashMap<Int, Boolean>()
    /**
     * Last value read from the row 3 counter; it stays 0 until the counter is clicked.
     */
    private var extraTanks: Int = 0
    private var extraTanksChecked: Boolean = false
    private var isRejection: Boolean

    init {
        mDataList = items
        mContext = context
        this.isRejection = isRejection

        // One false entry per item, e.g. five items give keys 0 to 4.
        for (i in 0 until mDataList!!.size) {
            checkedPositions.put(i, false)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_feedback, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data: String = mDataList!!.get(position)
        holder.checkboxFeedback.text = data
        // The listener of the row this holder showed before must not see this row's state.
        holder.checkboxFeedback.setOnCheckedChangeListener(null)
        holder.checkboxFeedback.isChecked = checkedPositions.get(position)!!

        // The item at position 3 carries the extra-tanks counter and checkbox (not used for rejections)
        if (!isRejection && position == 3) {
            // Restores the sub-panel from the stored tick, because a recycled holder may still
            // show the panel as another row left it.
            holder.subView.visibility = if (checkedPositions.get(position)!!) View.VISIBLE else View.GONE
            holder.btnCounter.setOnClickListener {
                // The counter's number is read only when it is clicked and converted with toInt.
                extraTanks = holder.btnCounter.number.toInt()
            }
            holder.checkBoxAllowed.setOnCheckedChangeListener { _, isChecked ->
                extraTanksChecked = isChecked
            }
        } else {
            // Every other row hides the sub-panel, so a holder reused from row 3 does not carry it
            // over.
            holder.subView.visibility = View.GONE
        }

        // Attached after the tick is restored, so restoring it does not write back into the map.
        holder.checkboxFeedback.setOnCheckedChangeListener { _, isChecked ->
            checkedPositions.set(position, isChecked)
            // Rejection lists never show the sub-panel, so toggling a row there leaves its
            // visibility alone.
            if (!isRejection) {
                if (position == 3 && isChecked)
                    holder.subView.visibility = View.VISIBLE
                else
                    holder.subView.visibility = View.GONE
            }

        }
    }

    override fun getItemCount(): Int {
        return mDataList!!.size
    }

    /**
     * Builds the text of the ticked items in list order. Example: items A, B, C, D, non-rejection,
     * rows 1 and 3 ticked, counter at 2, allowed box ticked, gives ["B", "D - 2 (Checked)."]. It
     * returns an empty list if nothing is ticked.
     */
    fun getFeedback(): List<String> {
        val selectedFeedback: MutableList<String> = mutableListOf()
        for (itemPos in 0 until mDataList!!.size) {
            if (checkedPositions.get(itemPos) == true) {
                if (itemPos == 3 && !isRejection) {
                    val allowedStr = if (extraTanksChecked) "Checked" else "Unchecked"
                    selectedFeedback.add("${mDataList!!.get(itemPos)} - $extraTanks ($allowedStr).")
                } else
                    selectedFeedback.add(mDataList!!.get(itemPos))
            }
        }

        return selectedFeedback
    }

    fun getFeedbackWithAttachments() {

        for (itemPos in 0 until mDataList!!.size) {
            if (checkedPositions.get(itemPos) == true) {
                if (itemPos == 3 && !isRejection && extraTanksChecked) {

                }
            }
        }
    }

    /**
     * Listeners are set once per holder, so they read adapterPosition at click time instead of a
     * bound position.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById(R.id.rootView)
        val checkboxFeedback: CheckBox = itemView.findViewById(R.id.checkboxFeedback)
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val checkBoxAllowed: CheckBox = itemView.findViewById(R.id.checkBoxAllowed)
        val btnCounter: ElegantNumberButton = itemView.findViewById(R.id.btnCounter)
        val subView: LinearLayout = itemView.findViewById(R.id.subView)
        val viewAttachment: FrameLayout = itemView.findViewById(R.id.viewAttachment)
        val imvFeedback: ImageView = itemView.findViewById(R.id.imvFeedback)
        val iBtnAddFeedback: ImageButton = itemView.findViewById(R.id.iBtnAddFeedback)
        val iBtnFullScreenFeedback: ImageButton = itemView.findViewById(R.id.iBtnFullScreenFeedback)
        val iBtnRetryUploadFeedback: ImageButton = itemView.findViewById(R.id.iBtnRetryUploadFeedback)

        init {
            // All four handlers send the same position and item; only the clicked view's id tells
            // the receiver which control was used.
            rootView.setOnClickListener {
                if (recyclerViewItemSelectedListener != null)
                    recyclerViewItemSelectedListener!!.onItemClicked(adapterPosition, it.id, mDataList!![adapterPosition])
            }

            iBtnFullScreenFeedback.setOnClickListener {
                if (recyclerViewItemSelectedListener != null)
                    recyclerViewItemSelectedListener!!.onItemClicked(adapterPosition, it.id, mDataList!![adapterPosition])
            }

            iBtnAddFeedback.setOnClickListener {
                if (recyclerViewItemSelectedListener != null)
                    recyclerViewItemSelectedListener!!.onItemClicked(adapterPosition, it.id, mDataList!![adapterPosition])
            }

            iBtnRetryUploadFeedback.setOnClickListener {
                if (recyclerViewItemSelectedListener != null)
                    recyclerViewItemSelectedListener!!.onItemClicked(adapterPosition, it.id, mDataList!![adapterPosition])
            }
        }
    }
}
