/*
 * Lazily creates a single ApiService whose base URL is AppConstants.SERVER_URL followed by
 * maps/api/, used for the getDistances path.
 */
package com.renbetix.smartpetrotracker.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GmsApiService {
    companion object {
        private val URL: String = com.renbetix.smartpetrotracker.AppConstants.SERVER_URL + "maps/api/"
        private var service: ApiService? = null

        fun getInstance(): ApiService {
            if (service == null) {
                // No client is passed, so Retrofit uses a default OkHttp client with default
                // timeouts, unlike AppApiService.
                service = Retrofit.Builder().baseUrl(URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(ApiService::class.java)
            }
            return service!!
        }
    }
}
