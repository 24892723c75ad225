/*
 * Binds a list of Site records into card rows of a RecyclerView. Each row shows the name, address,
 * distance in km, an optional last-visit date, a card colour based on status and an in-progress
 * button. The base adapter holds the list and context in mDataList and mContext, which the init
 * block fills. onBindViewHolder reads that list by position, and the ViewHolder's click handlers
 * read the same list to pass the tapped item to recyclerViewItemSelectedListener. Rows are
 * recycled, so each field is set on every bind.
 */
package com.renbetix.smartpetrotracker.views.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Site
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter
import com.lordenix.nkhelper.utilhelper.Utils

class SitesAdapter(context: Context, items: List<Site>) : RecyclerBaseAdapter<Site, SitesAdapter.ViewHolder>() {

    init {
        mDataList = items
        mContext = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_site_view, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView passes a position from 0 until getItemCount, which is the size of this same
        // list.
        val item = mDataList?.get(position)!!
        holder.tvItemTitle!!.text = item.siteName

        // A distance of -1 means no distance is known, so the field is blanked instead of
        // formatting -0.001 as "-0.0 km".
        if (item.distance == -1) {
            holder.tvSiteDistance!!.text = ""
        } else {
            // The distance is divided by 1000 to give km, so 2345 becomes 2.345 and prints as "2.3
            // km". The format uses the default locale, so the decimal separator may be a comma.
            val siteDistance = (item.distance.toFloat() / 1000)
            holder.tvSiteDistance!!.text = String.format("%.1f", siteDistance) + " km"
        }

        // Without a visit date, both the value and its label are hidden. The else branch makes
        // them visible again because a recycled holder may have hidden them for an earlier item.
        if (item.lastVisitedDate == null) {
            holder.tvSiteLastVisitDate!!.text = ""
            holder.tvSiteLastVisitDate.visibility = View.GONE
            holder.tvSiteLastVisitDateLabel!!.visibility = View.GONE
        } else {
            // The stored date is read as UTC in the server format and shown in local time in the
            // app's display format.
            holder.tvSiteLastVisitDate!!.text = Utils.convertUtcToLocal(item.lastVisitedDate!!, AppConstants.SERVER_DATE_FORMAT, AppConstants.APP_DATE_FORMAT)
            holder.tvSiteLastVisitDate.visibility = View.VISIBLE
            holder.tvSiteLastVisitDateLabel!!.visibility = View.VISIBLE
        }

        holder.tvSiteAddress!!.text = "${item.siteAddress}"

        // The two rejected statuses each get their own colour. Every other status resets the card
        // to white, so a recycled card does not keep a rejection colour.
        when {
            item.statusID == AppConstants.REJECTED -> //set REJECTED BY ADMIN background
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext!!, R.color.rejectedByAdmin))
            item.statusID == AppConstants.REJECTED_BY_AGENT -> //set REJECTED BY AGENT background
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext!!, R.color.rejectedByAgent))
            else -> //set Default background
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext!!, R.color.colorWhite))
        }

        if(item.isInProgress) {
            holder.btnInProgress.visibility = View.VISIBLE
        } else {
            holder.btnInProgress.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return mDataList?.size!!
    }

    /**
     * Looks up the row's views once per inflated layout. The text views are declared nullable, so
     * binding dereferences them with !!.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemTitle: TextView? = itemView.findViewById(R.id.tvItemTitle)
        val tvSiteLastVisitDateLabel: TextView? = itemView.findViewById(R.id.tvSiteLastVisitDateLabel)
        val tvSiteLastVisitDate: TextView? = itemView.findViewById(R.id.tvSiteLastVisitDate)
        val tvSiteDistance: TextView? = itemView.findViewById(R.id.tvSiteDistance)
        val tvSiteAddress: TextView? = itemView.findViewById(R.id.tvSiteAddress)
        val rootView: View = itemView.findViewById(R.id.rootView)
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val btnInProgress: Button = itemView.findViewById(R.id.btnInProgress)

        init {
            rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // adapterPosition is NO_POSITION while the row is being removed or is not yet
                    // laid out, so the click is dropped then. Both handlers make the same call, so
                    // the view id tells the listener whether the row or the in-progress button was
                    // tapped.
                    if (recyclerViewItemSelectedListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        recyclerViewItemSelectedListener!!.onItemClicked(adapterPosition, view!!.id, mDataList!![adapterPosition])
                    }
                }
            })

            btnInProgress.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (recyclerViewItemSelectedListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        recyclerViewItemSelectedListener!!.onItemClicked(adapterPosition, view!!.id, mDataList!![adapterPosition])
                    }
                }
            })
        }
    }
}
