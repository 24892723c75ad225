/*
 * Declares the Retrofit endpoints the app calls; Retrofit generates the implementation, and each
 * method returns an unexecuted Call that the caller must enqueue or execute. Most app endpoints
 * take the Authorization header as a string supplied by the caller, while login, server time, app
 * version and getDistances send none. Responses come wrapped in BaseSingleObjectResp or
 * BaseListObjectResp, and uploadFile sends a multipart form with a Type part and a file part.
 * AppApiService binds this interface to AppConstants.BASE_URL and GmsApiService binds it to a
 * maps/api/ base, so each method works only through the instance whose server serves its path.
 */
package com.renbetix.smartpetrotracker.network

import com.renbetix.smartpetrotracker.data.AddSiteData
import com.renbetix.smartpetrotracker.data.AddSiteInfo
import com.renbetix.smartpetrotracker.data.AppVersion
import com.renbetix.smartpetrotracker.data.BaseListObjectResp
import com.renbetix.smartpetrotracker.data.BaseSingleObjectResp
import com.renbetix.smartpetrotracker.data.ChangePassword
import com.renbetix.smartpetrotracker.data.FileResp
import com.renbetix.smartpetrotracker.data.GetUserSites
import com.renbetix.smartpetrotracker.data.LoginRequest
import com.renbetix.smartpetrotracker.data.LoginResp
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.data.UserData
import com.renbetix.smartpetrotracker.data.gmservices.DistanceMatrixResp
import com.renbetix.smartpetrotracker.tracker.PositionModel

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * All URLs related to the Petrotracker WebAPI.
 */
interface ApiService {
    /**
     * Login Info.
     */
    @POST("authentication/login")
    fun login(@Body login: LoginRequest): Call<BaseSingleObjectResp<LoginResp>>

    /**
     * Change Account Password.
     */
    @POST("authentication/changepassword")
    fun changePassword(
        @Header("Authorization") authorization: String,
        @Body changePassword: ChangePassword
    ):
            Call<BaseSingleObjectResp<Any>>

    /**
     * User personal information.
     */
    @GET("userprofile/GetUserById")
    fun getUserDetails(
        @Header("Authorization") authorization: String,
        @Query("userId") userId: Int
    ): Call<BaseSingleObjectResp<UserData>>

    /**
     * Get User assigned sites only.
     */
    @POST("site/GetSitesByUser")
    fun getSitesByUser(
        @Header("Authorization") authorization: String,
        @Body getSites: GetUserSites
    ):
            Call<BaseListObjectResp<Site>>

    /**
     * Add site information.
     */
    @POST("site/addsite")
    fun addSiteData(
        @Header("Authorization") authorization: String,
        @Body addSiteData: AddSiteData
    ):
            Call<BaseSingleObjectResp<Any>>

    /**
     * Get the site's last visit.
     */
    @GET("site/GetLastVisitedSite")
    fun getLastVisitedSite(
        @Header("Authorization") authorization: String,
        @Query("userID") userId: Int,
        @Query("siteID") siteId: Int
    ):
            Call<BaseSingleObjectResp<AddSiteData>>

    /**
     * Upload recorded data and statuses into cloud.
     */
    @POST("site/savesiteinfo")
    fun updateSiteInfo(
        @Header("Authorization") authorization: String,
        @Body addSiteInfo: AddSiteInfo
    ):
            Call<BaseSingleObjectResp<Any>>

    /**
     * Get Site information by its ID.
     */
    @GET("site/GetById")
    fun getSiteDetailById(
        @Header("Authorization") authorization: String,
        @Query("siteId") siteId: Int
    ): Call<BaseSingleObjectResp<Site>>

    /**
     * Upload any file into server.
     */
    @Multipart
    @POST("file/UploadFile")
    fun uploadFile(
        @Header("Authorization") authorization: String,
        @Part("Type") folder: RequestBody,
        @Part file: MultipartBody.Part
    ):
            Call<BaseSingleObjectResp<FileResp>>

    /**
     * It will save tracking points long with locations.
     */
    @POST("site/SaveTracking")
    fun saveTracking(@Header("Authorization") authorization: String, @Body position: PositionModel): Call<BaseSingleObjectResp<PositionModel>>

    /**
     * DateTime from server.
     */
    @GET("common/GetSystemDateTime")
    fun getServerTime(): Call<BaseSingleObjectResp<String>>

    /**
     * App version information.
     */
    @GET("common/GetAppVersion")
    fun getApplicationVersion(): Call<BaseSingleObjectResp<AppVersion>>

    /**
     * Sends units, origins, destinations and key as query parameters; because encoded is not set,
     * Retrofit URL-encodes each value, so separators inside a combined origins or destinations
     * string are sent as encoded characters. The relative path resolves against GmsApiService's
     * base, giving maps/api/distancematrix/json. The reply is not wrapped in BaseSingleObjectResp;
     * Gson maps the JSON directly onto DistanceMatrixResp, then rows, then elements.
     */
    @GET("distancematrix/json")
    fun getDistances(
        @Query("units") units: String,
        @Query("origins") origin: String,
        @Query("destinations") destinations: String,
        @Query("key") key: String
    ): Call<DistanceMatrixResp>
}
