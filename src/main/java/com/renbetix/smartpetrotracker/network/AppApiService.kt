/*
 * Builds one shared ApiService on first request and returns that same instance on later calls. It
 * targets AppConstants.BASE_URL, uses Gson for conversion and runs on a custom OkHttp client.
 */
package com.renbetix.smartpetrotracker.network

import com.renbetix.smartpetrotracker.AppConstants

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppApiService {
    companion object {
        private var service: ApiService? = null

        fun getInstance(): ApiService {
            if (service == null) {
                // Both timeouts are 60 seconds rather than OkHttp's 10-second default, so slow
                // server calls have a minute to connect and to deliver data.
                val client = OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build()
                val retrofit = Retrofit.Builder()
                    .baseUrl(AppConstants.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                service = retrofit.create(ApiService::class.java)
            }
            return service!!
        }
    }
}
