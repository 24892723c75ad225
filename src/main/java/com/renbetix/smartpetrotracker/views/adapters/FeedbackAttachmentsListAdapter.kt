/*
 * Shows a checklist of Feedback items in a RecyclerView, each with an optional image attachment,
 * and records which ones the user selects. Binding restores each row's checkbox, attachment panel
 * and image, preferring a local image URI over a server image path. Click listeners change
 * isChecked in the shared list and report every change through DataModifyListener. The item with
 * feedbackID 14 has an extra tanks counter and an allowed flag, kept in adapter fields and written
 * into its comment when the feedback getter is read. Outside rejection mode the last item excludes
 * all others, and view mode disables every input.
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

import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.DataModifyListener
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Feedback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.cepheuen.elegantnumberbutton.view.ElegantNumberButton
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter

class FeedbackAttachmentsListAdapter(
    context: Context,
    items: MutableList<Feedback>,
    private var isRejection: Boolean,
    private var isViewMode: Boolean,
    private var dataModifyListener: DataModifyListener
) :
    RecyclerBaseAdapter<Feedback, FeedbackAttachmentsListAdapter.ViewHolder>() {

    /**
     * There is one counter and one flag for the whole adapter, not one per item, so every row with
     * feedbackID 14 reads and writes the same values.
     */
    private var extraTanks = 0
    private var extraTanksChecked = false
    /**
     * Becomes true once the comment has been parsed. Later binds then show the in-memory values,
     * so edits made since then survive view recycling.
     */
    private var extraTanksParsed = false
    private var selectedCount = 0

    /**
     * The caller's list is kept as it is, so changes to isChecked land on the caller's own
     * Feedback objects.
     */
    init {
        mDataList = items
        mContext = context
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_feedback, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val feedback = mDataList!![position]
        holder.checkboxFeedback.text = feedback.feedbackText
        val feedbackID = feedback.feedbackID

        // Feedback 14 carries the extra tanks counter and its "allowed" flag
        if (isRejection || feedbackID == null || feedbackID != 14) {
            // The counter panel appears only for feedbackID 14, and never when rejecting.
            holder.subView.visibility = View.GONE
        } else {
            if (!isViewMode) {
                // The counter is read only when the button is clicked, from the holder bound at
                // that moment.
                holder.btnCounter.setOnClickListener {
                    extraTanks = holder.btnCounter.number.toInt()
                }
            }

            if (feedback.isChecked) {
                holder.subView.visibility = View.VISIBLE
                if (extraTanksParsed) {
                    holder.btnCounter.number = extraTanks.toString()
                    holder.checkBoxAllowed.isChecked = extraTanksChecked
                } else {
                    // The comment is expected in the form the feedback getter writes. For example,
                    // "3 (Unchecked)" splits into "3" and "(Unchecked)", which gives 3 tanks and
                    // allowed false. With a null comment, the defaults stay and parsing is tried
                    // again on the next bind.
                    feedback.comment?.apply {
                        val list = this.split(" ")
                        extraTanks = list[0].toInt()
                        extraTanksChecked = !list[1].contains("Unchecked")
                        holder.checkBoxAllowed.isChecked = extraTanksChecked
                        extraTanksParsed = true
                        holder.btnCounter.number = extraTanks.toString()
                    }
                }
            }

            // Sets the shared allowed flag on every toggle, whichever row with feedbackID 14 fired
            // it.
            holder.checkBoxAllowed.setOnCheckedChangeListener { _, b ->
                extraTanksChecked = b

            }
        }

        // Restores the checkbox from the model, because a recycled holder may still show the
        // previous row's state.
        holder.checkboxFeedback.setChecked(feedback.isChecked)
        if (feedback.isChecked) {
            holder.viewAttachment.visibility = View.VISIBLE
        }
        else {
            holder.viewAttachment.visibility = View.GONE
        }
        // Reset on every bind because a recycled holder may still have this button hidden from a
        // server-image row; view mode keeps it hidden.
        holder.iBtnAddFeedback.visibility = if (isViewMode) View.GONE else View.VISIBLE

        if (feedback.localImageUri != null) {
            val options = RequestOptions()
            // A time-based signature gives each load a new cache key, so a file replaced at the
            // same URI is reloaded and not served from Glide's cache.
            options.signature(ObjectKey(System.currentTimeMillis()))
            Glide.with(mContext!!)
                .load(feedback.localImageUri).apply(options).into(holder.imvFeedback)
            holder.iBtnFullScreenFeedback.visibility = View.VISIBLE

            // A server image next to a local one means the upload went through, so retry is
            // offered only while image is still null, and never in view mode.
            if (feedback.image != null || isViewMode) {
                holder.iBtnRetryUploadFeedback.visibility = View.GONE
            } else {
                holder.iBtnRetryUploadFeedback.visibility = View.VISIBLE
            }
        } else if (feedback.image != null) {
            // The stored image value is a path joined to BASE_URL_IMAGE, not a full address.
            Glide.with(mContext!!)
                .load(AppConstants.BASE_URL_IMAGE + feedback.image).into(holder.imvFeedback)
            holder.iBtnFullScreenFeedback.visibility = View.VISIBLE
            holder.iBtnRetryUploadFeedback.visibility = View.GONE
            // Once a server image exists, no new attachment can be added to the row.
            holder.iBtnAddFeedback.visibility = View.GONE
        } else {
            // In view mode, a checked item without any image shows no attachment panel at all.
            if (isViewMode) {
                holder.viewAttachment.visibility = View.GONE
            }
            holder.iBtnFullScreenFeedback.visibility = View.GONE
            holder.iBtnRetryUploadFeedback.visibility = View.GONE
            // Clears any image left over from the row this holder showed before.
            holder.imvFeedback.setImageResource(0)
        }

        // Unless rejecting, the last item excludes all the others
        holder.checkboxFeedback.setOnClickListener {
            // Uses the position captured at bind time and flips the model first; the branches
            // below may undo the flip.
            val checked = !mDataList!![position].isChecked
            mDataList!![position].isChecked = checked
            var updateViews = true

            // For an item that isn't last, the toggle is undone when the last item is already
            // checked. Otherwise the counter panel follows the new state, but only for feedbackID
            // 14.
            if (!isRejection && position != mDataList!!.size - 1) {
                if(mDataList!![mDataList!!.size - 1].isChecked) {
                    holder.checkboxFeedback.isChecked = false
                    mDataList!![position].isChecked = false
                    updateViews = false
                } else {
                    val currentID = mDataList!![position].feedbackID
                    if (currentID != null && currentID == 14 && checked) {
                        holder.subView.visibility = View.VISIBLE
                    } else {
                        holder.subView.visibility = View.GONE
                    }
                }
            }
            else if (!isRejection) {
                // Checking the last item is refused while any earlier item is checked. For
                // example, in a list of 5 with item 1 checked, tapping item 4 leaves it unchecked.
                if(checked) {
                    if(checkIfAnySelected()) {
                        mDataList!![position].isChecked = false
                        holder.checkboxFeedback.isChecked = false
                    }
                }
                // The last item's attachment panel is not changed by its own click.
                updateViews = false
            }

            if (updateViews) {
                holder.checkboxFeedback.isChecked = checked
                if (checked) {
                    holder.viewAttachment.visibility = View.VISIBLE
                }
                else {
                    holder.viewAttachment.visibility = View.GONE
                }
            }

            // Fires even when the toggle was undone, passing the item's final state.
            dataModifyListener.onDataModified(position, mDataList!![position])
        }
    }

    override fun getItemCount(): Int {
        return mDataList!!.size
    }

    /**
     * Each read builds a new list of the checked items. As a side effect, it writes the shared
     * counter into the comment of feedbackID 14. For example, 2 tanks with allowed false becomes
     * "2 (Unchecked)", the format that binding parses back.
     */
    val feedback: MutableList<Feedback> get() {
        val selectedFeedback = mutableListOf<Feedback>()

        mDataList!!.forEach { feedback ->
            if (feedback.isChecked) {
                feedback.feedbackID?.let {
                    if (feedback.feedbackID == 14) {
                        feedback.comment = extraTanks.toString() + " (${if (extraTanksChecked) "Checked" else "Unchecked"})"
                    }
                }
                selectedFeedback.add(feedback)
            }
        }

        return selectedFeedback
    }

    /**
     * Checks every index except the last one. On an empty list the range 0 until -1 is empty, so
     * the result is false.
     */
    private fun checkIfAnySelected(): Boolean {
        for (i in 0 until (mDataList!!.size - 1)) {
            if (mDataList!![i].isChecked) {
                return true
            }
        }
        return false
    }

    /**
     * It is an inner class so it can read the adapter's isViewMode, mContext, mDataList and item
     * listener.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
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

        /**
         * View mode is applied once, when the holder is created, not again on each bind.
         */
        init {
            if (isViewMode) {
                checkboxFeedback.isEnabled = false
                checkBoxAllowed.isEnabled = false
                btnCounter.isEnabled = false

                iBtnAddFeedback.visibility = View.GONE
                iBtnRetryUploadFeedback.visibility = View.GONE

                val plusButton = btnCounter.findViewById<View>(R.id.add_btn)
                val minusButton = btnCounter.findViewById<View>(R.id.subtract_btn)
                val numberCounterTextView = btnCounter.findViewById<View>(R.id.number_counter)
                // With plus and minus hidden, the number view gets a fixed width and height taken
                // from dimension resources.
                val param =
                    LinearLayout.LayoutParams(mContext!!.resources.getDimensionPixelSize(R.dimen._140sdp), mContext!!.resources.getDimensionPixelSize(R.dimen._40sdp))
                numberCounterTextView.layoutParams = param
                plusButton.visibility = View.GONE
                minusButton.visibility = View.GONE
            }

            // This listener and the three below all pass the adapter position, the clicked view's
            // id and the item. The receiver tells the actions apart by view id.
            rootView.setOnClickListener { v ->
                if (recyclerViewItemSelectedListener != null) {
                    recyclerViewItemSelectedListener!!.onItemClicked(
                        adapterPosition,
                        v.id,
                        mDataList!![adapterPosition]
                    )
                }
            }

            iBtnFullScreenFeedback.setOnClickListener { v ->
                if (recyclerViewItemSelectedListener != null) {
                    recyclerViewItemSelectedListener!!.onItemClicked(
                        adapterPosition,
                        v.id,
                        mDataList!![adapterPosition]
                    )
                }
            }

            iBtnAddFeedback.setOnClickListener { v ->
                if (recyclerViewItemSelectedListener != null) {
                    recyclerViewItemSelectedListener!!.onItemClicked(
                        adapterPosition,
                        v.id,
                        mDataList!![adapterPosition]
                    )
                }
            }

            iBtnRetryUploadFeedback.setOnClickListener { v ->
                if (recyclerViewItemSelectedListener != null) {
                    recyclerViewItemSelectedListener!!.onItemClicked(
                        adapterPosition,
                        v.id,
                        mDataList!![adapterPosition]
                    )
                }
            }
        }
    }
}
