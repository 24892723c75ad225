package com.renbetix.smartpetrotracker

object AppConstants {
    /**
     * The server's root URL is a setting: the system property petrotracker.server (ending in "/").
     * The API, the uploaded images and (in GmsApiService) the Distance Matrix service are found
     * under it.
     */
    val SERVER_URL: String = System.getProperty("petrotracker.server", "http://localhost:8080/")
    val BASE_URL: String = SERVER_URL + "api/"
    val BASE_URL_IMAGE: String = SERVER_URL + "files/"
    /** The Distance Matrix stand-in asks for no key. */
    const val GMS_API_KEY = ""

    /** Dates from the server are UTC in this form. */
    const val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    const val APP_DATE_FORMAT = "dd MMM yyyy, hh:mm a"
    const val APP_DIR_NAME = "PetroTracker"

    /** Request codes; they differ from the picker's 11/12 and the cropper's 203. */
    const val CUSTOM_CAMERA_IMAGE = 301
    const val FEEDBACK_ACTIVITY_CODE = 302
    const val SITE_INFO_CODE = 303

    /**
     * Site status ids: REJECTED (by the admin) and REJECTED_BY_AGENT are the server's,
     * IN_PROGRESS (like -1, no status) is only set in the app.
     */
    const val REJECTED = 2
    const val REJECTED_BY_AGENT = 3
    const val IN_PROGRESS = -2

    /** Metres. */
    const val SITE_GEO_RADIUS = 500
    const val RE_REQUEST_MIN_DISTANCE = 100

    /** Litres a tank reading may exceed the tank's capacity by. */
    const val OVER_TANK_CAPACITY_LIMIT = 100

    const val SITE_STATE_CLOSED = 0
    const val SITE_STATE_IN_PROGRESS = 1
}
