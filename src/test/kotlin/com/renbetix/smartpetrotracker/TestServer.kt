package com.renbetix.smartpetrotracker

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.renbetix.smartpetrotracker.data.LoginResp
import com.renbetix.smartpetrotracker.network.NetworkController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PetroServer
import java.io.File
import java.net.URI
import java.nio.file.Files

/**
 * Test harness around the API stand-in (stubs/server). start() runs it once per JVM on a free port
 * and points the setting petrotracker.server at it; call it before the app's first network call,
 * because AppConstants, AppApiService and GmsApiService read the URL once per class loader.
 * Robolectric loads test classes in sandbox class loaders, so the running server is remembered in
 * the system properties, not in a field. java.vm.name = Dalvik makes Retrofit deliver its callbacks
 * on the main looper, as on a device: run them with idleUntil.
 */
object TestServer {
    /** Seed user with sites 101-104 (second@example.com / second123 has site 105). */
    const val USER = "agent@example.com"
    const val PASSWORD = "agent123"

    private const val RESET = "petrotracker.standin.reset"
    private const val STOP = "petrotracker.standin.stop"

    /** Returns the server's root URL. */
    fun start(): String {
        synchronized(System.getProperties()) {
            if (System.getProperties()[RESET] == null) {
                val files = Files.createTempDirectory("petrotracker-files").toFile()
                // After stop() it starts again on the port the app already knows.
                val port = System.getProperty("petrotracker.server")?.let { URI(it).port } ?: 0
                val server = PetroServer(port, File("stubs/server/seed.json"), files)
                server.start()
                System.setProperty("petrotracker.server", "http://localhost:${server.port}/")
                System.getProperties()[RESET] = Runnable { server.reset() }
                System.getProperties()[STOP] = Runnable { server.stop(); System.getProperties().remove(RESET) }
            }
        }
        System.setProperty("java.vm.name", "Dalvik")
        return System.getProperty("petrotracker.server")
    }

    /**
     * Reseeds the server and drops what the app keeps in statics between tests: the session and
     * SharedPreferencesHelper's hold on an earlier test's preferences.
     */
    fun reset() {
        start()
        (System.getProperties()[RESET] as Runnable).run()
        AppSession.getSessionInstance().clearData()
        SharedPreferencesHelper::class.java.getDeclaredField("uniqInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Stops the stand-in (connections are refused); the next start() or reset() starts a fresh one. */
    fun stop() = (System.getProperties()[STOP] as Runnable).run()

    /** Runs the main looper until done() holds; fails after timeoutMs. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.nanoTime() > end) throw AssertionError("no answer from the API stand-in within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    /** Logs in through NetworkController and puts token and user into AppSession, as LoginFragment does. */
    fun logIn(userName: String = USER, password: String = PASSWORD): LoginResp {
        start()
        var event: SingleDataEvent<Any>? = null
        NetworkController.getControllerInstance().login(userName, password, object : SingleDataEventListener<Any> {
            override fun onEvent(singleDataEvent: SingleDataEvent<Any>?) {
                event = singleDataEvent
            }
        })
        idleUntil { event != null }
        val login = event!!.data as LoginResp
        AppSession.getSessionInstance().authToken = "Bearer " + login.token
        AppSession.getSessionInstance().userData = login.userData
        return login
    }
}

/** The device is at lat,lng: location permission and a GPS fix, as the screens' location updates get it. */
fun locateAt(lat: Double, lng: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
}
