/*
 * Shows one of two site lists held in the shared AppSession, picked by a boolean "type" argument
 * that getInstance writes and onCreate reads. onViewCreated clears the backing list, and
 * initAdapter fills it from completedSites or inCompleteSites, binds a SitesAdapter and wires up
 * item clicks and pull-to-refresh. A pull asks the hosting HomeActivity to reload, and
 * notifySitesData then refills the same list object the adapter holds and stops the spinner. Each
 * click stores the selected position and site in the session before another screen is launched.
 */
package com.renbetix.smartpetrotracker.views.home

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.R
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.views.SiteInfoActivity
import com.renbetix.smartpetrotracker.views.adapters.SitesAdapter
import com.renbetix.smartpetrotracker.views.base.AppBaseFragment
import com.renbetix.smartpetrotracker.views.dataform.AddEditSiteDataActivity
import com.lordenix.nkhelper.BundleConstants
import com.lordenix.nkhelper.ui.base.RecyclerBaseAdapter
import kotlinx.android.synthetic.main.fragment_site_list.*

class SiteListFragment : AppBaseFragment() {
    // Comes from the "type" argument: true shows completedSites and false shows inCompleteSites.
    var isCompletedSitesList = false
    // The adapter is given this same list instance, so the list is always cleared and refilled in
    // place; assigning a new list would leave the adapter showing the old data.
    var sitesList: MutableList<Site> = mutableListOf()
    // Stays null until initAdapter runs, and notifySitesData uses that to ignore calls that come
    // too early.
    var adapter: SitesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val bundle = arguments!!
            // getBoolean returns false when the key is missing, so a fragment created without this
            // argument shows incomplete sites.
            isCompletedSitesList = bundle.getBoolean("type")
        }
    }


    companion object {
        /**
         * Writes the flag under the same "type" key that onCreate reads back.
         */
        fun getInstance(isCompleted: Boolean): SiteListFragment {
            val fragment = SiteListFragment()
            val bundle = Bundle()
            bundle.putBoolean("type", isCompleted)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_site_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view can be rebuilt while this fragment and its list stay alive, so clearing first
        // stops addAll from duplicating entries.
        sitesList.clear()
        initAdapter()
    }

    private fun initAdapter() {
        if (isCompletedSitesList)
            sitesList.addAll(AppSession.getSessionInstance().completedSites)
        else
            sitesList.addAll(AppSession.getSessionInstance().inCompleteSites)

        adapter = SitesAdapter(context!!, sitesList)
        recyclerView.layoutManager = LinearLayoutManager(context!!)
        recyclerView.adapter = adapter

        // childPosition carries the id of the child view that was tapped. The session's position
        // and site are set before either branch launches a screen.
        adapter!!.setItemClickListener(object : RecyclerBaseAdapter.RecyclerViewItemSelectedListener {
            override fun onItemClicked(position: Int, childPosition: Int, data: Any) {
                AppSession.getSessionInstance().selectedSitePosition = position
                val site = data as Site
                AppSession.getSessionInstance().selectedSite = site

                // A tap on btnInProgress always opens the edit form. Any other tap opens the form
                // for an in-progress site, and otherwise passes the site as a parcelable to the
                // info screen.
                when (childPosition) {
                    R.id.btnInProgress -> {
                        val bundle = Bundle()
                        // Only a "home" route goes in this bundle, not the site, so here the site
                        // is held only by the session.
                        bundle.putString(BundleConstants.ROUTE, "home")
                        launchActivity(AddEditSiteDataActivity::class.java, bundle)
                    }

                    else -> {
                        val bundle = Bundle()
                        if (site.isInProgress) {
                            bundle.putString(BundleConstants.ROUTE, "home")
                            launchActivity(AddEditSiteDataActivity::class.java, bundle)
                        } else {
                            bundle.putParcelable(BundleConstants.DATA, site)
                            launchActivity(SiteInfoActivity::class.java, bundle)
                        }
                    }
                }
            }

        })

        setUpPullToRefresh()
    }


    fun notifySitesData() {
        // Returns early when data arrives before initAdapter has created the adapter.
        if (adapter == null)
            return

        sitesList.clear()
        if (isCompletedSitesList)
            sitesList.addAll(AppSession.getSessionInstance().completedSites)
        else
            sitesList.addAll(AppSession.getSessionInstance().inCompleteSites)

        adapter!!.notifyDataSetChanged()

        // The spinner is reset whether the reload began from a pull or from somewhere else.
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
        }
    }


    fun setUpPullToRefresh() {
        // The cast here means a pull throws unless the host activity is a HomeActivity.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                (activity as HomeActivity).requestSiteListData()
            }

        })
    }
}
