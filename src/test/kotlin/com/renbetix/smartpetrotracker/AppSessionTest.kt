/*
 * Follows one site through AppSession from the incomplete list to in progress to completed. It
 * checks the listed Site object, the pending id list and the completed list at each step.
 */
package com.renbetix.smartpetrotracker

import com.renbetix.smartpetrotracker.data.Site
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSessionTest {

    /** Save for later (J19), then submit (J18), with the site passed on as a copy like SiteInfoActivity does. */
    @Test
    fun siteSavedForLaterStaysInProgressUntilSubmitted() {
        TestServer.reset()
        val session = AppSession.getSessionInstance()
        // listed and selectedSite are separate objects with the same id. The asserts on listed
        // therefore show the session finds the listed site by siteID, not by reference.
        val listed = Site(siteID = 101)
        session.inCompleteSites.add(listed)
        session.selectedSite = Site(siteID = 101)

        session.addSiteIdToPending(101)
        session.updateSelectedSiteStatus(AppConstants.IN_PROGRESS, "", "")
        assertTrue(listed.isInProgress)
        assertEquals(listOf(101), session.inProgressSitesIds)

        // Completing moves the listed site out of inCompleteSites into completedSites, marks it
        // visited, clears its in-progress flag and drops 101 from the pending ids.
        session.addSelectedToCompleted()
        assertEquals(listOf(listed), session.completedSites)
        assertTrue(session.inCompleteSites.isEmpty() && listed.isCurrentMonthVisited && !listed.isInProgress)
        assertTrue(session.inProgressSitesIds.isEmpty())
    }
}
