package com.renbetix.smartpetrotracker.network

import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.ListDataEvent
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.TestServer
import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.Feedback
import com.renbetix.smartpetrotracker.data.GetUserSites
import com.renbetix.smartpetrotracker.data.LoginResp
import com.renbetix.smartpetrotracker.data.ProgressRequestBody
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.data.Tanker
import com.renbetix.smartpetrotracker.data.UserData
import com.renbetix.smartpetrotracker.data.gmservices.DistanceMatrixResp
import com.renbetix.smartpetrotracker.viewmodels.LoginViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/** The calls as the screens make them, answered by the API stand-in, results taken from EventBus. */
@RunWith(RobolectricTestRunner::class)
class NetworkControllerTest {
    /**
     * Filled only by the two subscriber methods. single removes the event it returns, while sites
     * leaves its event in place.
     */
    private val events = mutableListOf<Any>()
    private val controller = NetworkController.getControllerInstance()

    @Subscribe
    fun onSingle(event: SingleDataEvent<Any>) {
        events.add(event)
    }

    @Subscribe
    fun onList(event: ListDataEvent<Any>) {
        events.add(event)
    }

    @Before
    fun setUp() {
        TestServer.reset()
        // This works because the class has @Subscribe methods; EventBus throws on register for a
        // class with none.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // The default EventBus outlives each test instance, so without this an instance from an
        // earlier test would keep collecting events.
        EventBus.getDefault().unregister(this)
    }

    private fun single(code: ApiCode): SingleDataEvent<Any> {
        // Waits for an event with this response code, then removes and returns the first such
        // event. A second call for the same code, as in the login and last-visit tests, therefore
        // sees only the newer answer. If no such event arrived, indexOfFirst gives -1 and removeAt
        // throws.
        TestServer.idleUntil { events.any { it is SingleDataEvent<*> && it.responseCode == code } }
        @Suppress("UNCHECKED_CAST")
        return events.removeAt(events.indexOfFirst { it is SingleDataEvent<*> && it.responseCode == code }) as SingleDataEvent<Any>
    }

    /**
     * Unlike single, this keeps the list event in events, so a second call in the same test would
     * return the first event again.
     */
    private fun sites(): ListDataEvent<Any> {
        controller.getSitesByUser(GetUserSites().apply { userId = 1 })
        TestServer.idleUntil { events.any { it is ListDataEvent<*> } }
        @Suppress("UNCHECKED_CAST")
        return events.first { it is ListDataEvent<*> } as ListDataEvent<Any>
    }

    @Test
    fun loginAcceptsOnlyTheRightPassword() {
        val viewModel = LoginViewModel()
        viewModel.login(TestServer.USER, "wrong-password")
        // single removes this refused LOGIN event, so the next single(ApiCode.LOGIN) can only
        // match the answer to the right password.
        val refused = single(ApiCode.LOGIN)
        assertFalse(refused.status)
        // Same text as the failure message of PetroServer.login.
        assertEquals("Invalid user name or password", refused.errorMessage)

        viewModel.login(TestServer.USER, TestServer.PASSWORD)
        val accepted = single(ApiCode.LOGIN)
        assertTrue(accepted.status)
        val resp = accepted.data as LoginResp
        assertTrue(resp.token!!.isNotEmpty())
        assertEquals("Sara Malik", resp.userData!!.fullName)
    }

    @Test
    fun sitesOfTheUserCarryLastVisitStatusAndManager() {
        TestServer.logIn()
        val event = sites()
        assertTrue(event.status)
        @Suppress("UNCHECKED_CAST")
        val sites = event.data as List<Site>
        assertEquals(listOf(101, 102, 103, 104), sites.map { it.siteID })
        assertNull(sites[0].lastVisitedDate)
        assertEquals(-1, sites[0].statusID)
        // The manager's name is present because PetroServer.publicSite swaps TerritoryManagerID
        // for the manager's name and cell number.
        assertEquals("Bilal Ahmed", sites[0].territoryManager)
        assertEquals(AppConstants.REJECTED, sites[3].statusID)
    }

    @Test
    fun callWithoutTokenTakesThe401Path() {
        // There is no TestServer.logIn here, so the call carries no token. PetroServer answers 401
        // for every route except the first three in its table.
        val event = sites()
        assertFalse(event.status)
        assertEquals("unauthorized", event.errorMessage)
    }

    @Test
    fun uploadGivesDocNameServedUnderImageBase() {
        TestServer.logIn()
        // it.toByte() wraps, so the bytes run 0..127, then -128..-1, and repeat (index 200 gives
        // -56). A shifted or cut copy would fail the final array comparison.
        val file = File.createTempFile("selfie", ".jpg").apply { writeBytes(ByteArray(10_000) { it.toByte() }) }
        val progress = AtomicInteger()
        var docName: String? = null
        // The folder site_101 passes the server's [A-Za-z0-9_-]+ check. The docName in the answer
        // is eight UUID characters, an underscore, and the file name with other characters changed
        // to underscores.
        controller.uploadFile("site_101", file, object : ProgressRequestBody.UploadCallbacks {
            override fun onProgressUpdate(percentage: Int) = progress.set(percentage)
            override fun onError(errorMsg: String) = throw AssertionError(errorMsg)
            override fun onFinish(filePath: String) {
                docName = filePath
            }
        })
        TestServer.idleUntil { docName != null }
        assertEquals(100, progress.get())
        // Fetching the file back by URL checks that it was stored, byte for byte, under the folder
        // given to uploadFile.
        assertArrayEquals(file.readBytes(), URL(AppConstants.BASE_URL_IMAGE + "site_101/" + docName).readBytes())
    }

    @Test
    fun addedVisitIsTheLastVisitedSite() {
        TestServer.logIn()
        controller.getLastVisitSiteData(1, 101)
        // Site 101 has no visit in the seed data (its lastVisitedDate is null in the sites test),
        // so this first lookup fails.
        val none = single(ApiCode.LAST_VISIT_SITE_DETAIL)
        assertFalse(none.status)
        assertEquals("No previous visit found for this site", none.errorMessage)

        controller.addSiteData(AddSiteData().apply {
            siteID = "101"
            createdBy = "1"
            agoPrice = "151.0"
            agentRemarks = "Pumps calibrated"
            tankers = mutableListOf(Tanker(tankNo = "1", value = "900"))
            feedbackList = mutableListOf(Feedback(feedbackID = 3, isChecked = true))
        })
        assertTrue(single(ApiCode.ADD_SITE_DATA).status)
        controller.getLastVisitSiteData(1, 101)
        val last = single(ApiCode.LAST_VISIT_SITE_DETAIL).data as AddSiteData
        assertEquals("151.0", last.agoPrice)
        assertEquals("900", last.tankers!![0].value)
        assertEquals(3, last.feedbackList!![0].feedbackID)
        // On the server, addVisit copies the visit's AgentRemarks onto the site, and site 101
        // comes first in the user's list.
        assertEquals("Pumps calibrated", (sites().data!![0] as Site).agentRemarks)
    }

    @Test
    fun userAndSiteAreFetchedById() {
        TestServer.logIn()
        controller.getUserById(1)
        assertEquals("Sara Malik", (single(ApiCode.USER_DATA).data as UserData).fullName)
        controller.getSiteById(102)
        assertEquals("Canal View Station", (single(ApiCode.SITE_DETAILS).data as Site).siteName)
    }

    @Test
    fun distanceMatrixGivesMetresAndMiles() {
        // 0.01° of latitude on a 6,371 km sphere is 1111.95 m, which rounds to 1112. Dividing by
        // 1609.344 gives about 0.691, written "0.7 mi". The server writes miles only when the
        // query has units=imperial.
        controller.getDistanceMatrix("33.70,73.05", "33.71,73.05", ApiCode.DISTANCE_MATRIX_SINGLE)
        val element = (single(ApiCode.DISTANCE_MATRIX_SINGLE).data as DistanceMatrixResp).rows!![0].elements!![0]
        assertEquals(1112, element.distance!!.value)
        assertEquals("0.7 mi", element.distance!!.text)
    }
}
