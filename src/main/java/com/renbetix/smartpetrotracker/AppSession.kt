package com.renbetix.smartpetrotracker

import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.data.UserData

/**
 * The logged-in user's state while the app runs: token, user, the site lists of the two tabs and
 * the site being worked on. Only the ids of sites saved for later are kept in preferences.
 */
class AppSession private constructor() {
    /** "Bearer <token>", sent as the Authorization header; empty when logged out. */
    var authToken: String = ""
    @JvmField
    var userData: UserData? = null

    var selectedSite: Site? = null
    /** Index of selectedSite in the tab list it was picked from. */
    var selectedSitePosition: Int = -1
    var selectedSiteLastData: AddSiteData? = null

    val inCompleteSites: MutableList<Site> = mutableListOf()
    val completedSites: MutableList<Site> = mutableListOf()

    val inProgressSitesIds: List<Int>
        get() = SharedPreferencesHelper.getInstance().getInProgressSiteIds(IN_PROGRESS_SITES)

    fun getUserData(): UserData? {
        return userData
    }

    fun addSiteIdToPending(siteId: Int) {
        val ids = inProgressSitesIds.toMutableList()
        if (!ids.contains(siteId)) {
            ids.add(siteId)
            SharedPreferencesHelper.getInstance().saveArray(IN_PROGRESS_SITES, ids)
        }
    }

    /**
     * The selected site was submitted: it moves from the pending to the completed list and is no
     * longer in progress.
     */
    fun addSelectedToCompleted() {
        val site = selectedSiteInList() ?: selectedSite ?: return
        inCompleteSites.remove(site)
        site.isCurrentMonthVisited = true
        site.isInProgress = false
        completedSites.add(site)
        SharedPreferencesHelper.getInstance().saveArray(IN_PROGRESS_SITES, inProgressSitesIds - site.siteID)
    }

    /**
     * Sets the status, remarks and feedback of the selected site, both on selectedSite and on its
     * entry in the pending list (selectedSite may be a copy passed between screens).
     */
    fun updateSelectedSiteStatus(statusId: Int, remarks: String, feedback: String) {
        for (site in listOfNotNull(selectedSite, selectedSiteInList())) {
            site.statusID = statusId
            site.agentRemarks = remarks
            site.feedback = feedback
            site.isInProgress = statusId == AppConstants.IN_PROGRESS
        }
    }

    fun clearData() {
        authToken = ""
        userData = null
        selectedSite = null
        selectedSitePosition = -1
        selectedSiteLastData = null
        inCompleteSites.clear()
        completedSites.clear()
    }

    private fun selectedSiteInList(): Site? {
        return inCompleteSites.firstOrNull { it.siteID == selectedSite?.siteID }
    }

    companion object {
        private const val IN_PROGRESS_SITES = "in_progress_sites"
        private var instance: AppSession? = null

        fun getSessionInstance(): AppSession {
            if (instance == null)
                instance = AppSession()
            return instance!!
        }
    }
}
