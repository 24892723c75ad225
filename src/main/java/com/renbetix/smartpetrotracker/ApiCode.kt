package com.renbetix.smartpetrotracker

/**
 * Tags every network result with the call it answers, so subscribers can tell events apart.
 */
enum class ApiCode {
    LOGIN, CHANGE_PASSWORD, USER_SITES, SITE_DETAILS, USER_DATA, UPLOAD_FILE, ADD_SITE_DATA,
    ADD_SITE_INFO, LAST_VISIT_SITE_DETAIL, APP_VERSION, DISTANCE_MATRIX, DISTANCE_MATRIX_SINGLE
}
