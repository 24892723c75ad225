/*
 * Wraps each backend request in an asynchronous Retrofit call and turns its outcome into an event
 * tagged with an ApiCode. The handlers share one path. A transport failure reports a failed
 * result. An HTTP success is then checked for responseCode 1: on 1 the data is passed on,
 * otherwise the server's message is. Any other HTTP status goes through getErrorMessage, and some
 * methods first map 401 to fixed text. Login answers through a listener supplied by the caller and
 * uploads answer through their own callbacks. The other calls post through
 * postEventSimpleResponse, postEventListResponse or postEventSingleResponse. Most calls read the
 * auth token from AppSession at the moment each request is built.
 */
package com.renbetix.smartpetrotracker.network

import android.text.TextUtils
import android.util.Log

import com.renbetix.smartpetrotracker.ApiCode
import com.renbetix.smartpetrotracker.AppConstants
import com.renbetix.smartpetrotracker.AppSession
import com.renbetix.smartpetrotracker.SingleDataEvent
import com.renbetix.smartpetrotracker.SingleDataEventListener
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
import com.renbetix.smartpetrotracker.data.ProgressRequestBody
import com.renbetix.smartpetrotracker.data.Site
import com.renbetix.smartpetrotracker.data.UserData
import com.renbetix.smartpetrotracker.data.gmservices.DistanceMatrixResp
import com.google.gson.Gson

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One shared controller is reached through getControllerInstance; it declares no fields of its
 * own, so each call's state lives only in its anonymous callback object.
 */
class NetworkController : NetworkControllerBase(){
    companion object {
        /**
         * Public and mutable, so any code can replace or clear the shared controller;
         * getControllerInstance then builds a new one on its next call.
         */
        var instance: NetworkController? = null
        /**
         * Creates the controller on the first call and returns that same object on later calls
         * while instance stays set.
         */
        fun getControllerInstance(): NetworkController {
            if (instance == null)
                instance = NetworkController()
            return instance!!
        }


    }

    /**
     * Unlike the other backend requests, login sends no auth token and reports to the listener
     * passed in rather than through the postEvent helpers. A success event carries resp.data,
     * which the listener receives typed as Any.
     */
    fun login(userName: String, password: String, listener: SingleDataEventListener<Any>) {
        val loginRequest = LoginRequest()
        // The device field is set to "android" on every login request built here.
        loginRequest.device = "android"
        loginRequest.userName = userName
        loginRequest.password = password
        AppApiService.getInstance().login(loginRequest).enqueue(object : Callback<BaseSingleObjectResp<LoginResp>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<LoginResp>>, t: Throwable) {
                // The throwable is not passed on; the event carries only ApiCode.LOGIN, false and
                // an empty string.
                listener.onEvent(SingleDataEvent(ApiCode.LOGIN, false, ""))
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<LoginResp>>, response: Response<BaseSingleObjectResp<LoginResp>>) {
                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    // responseCode 1 is the only value treated as success. Any other code, for
                    // example 0, yields a failed event with null data and resp.message as its
                    // text.
                    if (resp.responseCode == 1) {
                        listener.onEvent(SingleDataEvent(ApiCode.LOGIN, true, resp.data, ""))
                    } else {
                        listener.onEvent(SingleDataEvent(ApiCode.LOGIN, false, null, resp.message))
                    }
                } else {
                    // Non-2xx statuses, including 401, take their text from the parsed error body
                    // via getErrorMessage.
                    listener.onEvent(SingleDataEvent(ApiCode.LOGIN, false, getErrorMessage(response)))
                }
            }
        })
    }

    /**
     * Reports only pass or fail plus a message through postEventSimpleResponse; no response data
     * is forwarded, even on success.
     */
    fun changePassword(changePassword: ChangePassword) {
        AppApiService.getInstance().changePassword(AppSession.getSessionInstance().authToken, changePassword).enqueue(object : Callback<BaseSingleObjectResp<Any>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<Any>>, t: Throwable) {
                postEventSimpleResponse(ApiCode.CHANGE_PASSWORD, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<Any>>, response: Response<BaseSingleObjectResp<Any>>) {
                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    if (resp.responseCode == 1) {
                        postEventSimpleResponse(ApiCode.CHANGE_PASSWORD, true, "")
                    } else {
                        postEventSimpleResponse(ApiCode.CHANGE_PASSWORD, false, resp.message ?: throw NullPointerException())
                    }
                } else {
                    // A 401 is mapped to fixed text before the error body is read, so the server's
                    // own description is not shown for it. For example, status 401 gives "Some one
                    // else logged-in", while status 500 gives getErrorMessage's result.
                    if(response.code()==401){
                        postEventSimpleResponse(ApiCode.CHANGE_PASSWORD, false, "Some one else logged-in")
                    }else{
                        postEventSimpleResponse(ApiCode.CHANGE_PASSWORD, false, getErrorMessage(response))
                    }


                }
            }
        })
    }

    /**
     * Posts the returned sites through postEventListResponse, the only list-shaped event in this
     * controller; the GetUserSites object is passed to AppApiService as is.
     */
    fun getSitesByUser(requestSites: GetUserSites) {
        AppApiService.getInstance().getSitesByUser(AppSession.getSessionInstance().authToken, requestSites).enqueue(object : Callback<BaseListObjectResp<Site>> {
            override fun onFailure(call: Call<BaseListObjectResp<Site>>, t: Throwable) {
                postEventListResponse(ApiCode.USER_SITES, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseListObjectResp<Site>>, response: Response<BaseListObjectResp<Site>>) {
                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    if (resp.responseCode == 1) {
                        postEventListResponse(ApiCode.USER_SITES, true, "", resp.data ?: throw NullPointerException())
                    } else {
                        postEventListResponse(ApiCode.USER_SITES, false, resp.message ?: throw NullPointerException())
                    }
                } else {
                    // Here and in getSiteById a 401 is reported as "unauthorized", while
                    // changePassword, the two add calls and getLastVisitSiteData use "Some one
                    // else logged-in"; callers matching on text must handle both.
                    if(response.code()==401){
                        postEventListResponse(ApiCode.USER_SITES, false, "unauthorized")
                    }else{
                        postEventListResponse(ApiCode.USER_SITES, false, getErrorMessage(response))
                    }
                }
            }
        })
    }

    /**
     * siteId goes straight to getSiteDetailById with no range check; the site comes back in a
     * SITE_DETAILS event.
     */
    fun getSiteById(siteId: Int) {

        AppApiService.getInstance().getSiteDetailById(AppSession.getSessionInstance().authToken, siteId).enqueue(object : Callback<BaseSingleObjectResp<Site>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<Site>>, t: Throwable) {
                postEventSingleResponse(ApiCode.SITE_DETAILS, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<Site>>, response: Response<BaseSingleObjectResp<Site>>) {
                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    if (resp.responseCode == 1) {
                        postEventSingleResponse(ApiCode.SITE_DETAILS, true, "", resp.data ?: throw NullPointerException())
                    } else {
                        postEventSingleResponse(ApiCode.SITE_DETAILS, false, resp.message ?: throw NullPointerException())
                    }
                } else {
                    if(response.code()==401){
                        postEventSingleResponse(ApiCode.SITE_DETAILS, false, "unauthorized")
                    }else{
                        postEventSingleResponse(ApiCode.SITE_DETAILS, false, getErrorMessage(response))
                    }
                }
            }
        })
    }

    /**
     * This handler has no 401 branch, so a 401 status reaches the caller as whatever text
     * getErrorMessage extracts.
     */
    fun getUserById(userId: Int) {

        AppApiService.getInstance().getUserDetails(AppSession.getSessionInstance().authToken, userId).enqueue(object : Callback<BaseSingleObjectResp<UserData>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<UserData>>, t: Throwable) {
                postEventSingleResponse(ApiCode.USER_DATA, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<UserData>>, response: Response<BaseSingleObjectResp<UserData>>) {
                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    if (resp.responseCode == 1) {
                        postEventSingleResponse(ApiCode.USER_DATA, true, "", resp.data ?: throw NullPointerException())
                    } else {
                        postEventSingleResponse(ApiCode.USER_DATA, false, resp.message ?: throw NullPointerException())
                    }
                } else {
                    postEventSingleResponse(ApiCode.USER_DATA, false, getErrorMessage(response))
                }
            }
        })
    }

    fun getServerTime() {
        AppApiService.getInstance().getServerTime().enqueue(object : Callback<BaseSingleObjectResp<String>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<String>>, t: Throwable) {

            }

            override fun onResponse(call: Call<BaseSingleObjectResp<String>>, response: Response<BaseSingleObjectResp<String>>) {
            }
        })
    }

    /**
     * Sends the file as a multipart request and reports the HTTP outcome through the given
     * UploadCallbacks: onFinish with the returned document name, or onError with a message.
     */
    fun uploadFile(folder: String, file: File, callbacks: ProgressRequestBody.UploadCallbacks) {
        val requestFile = ProgressRequestBody(file, callbacks)
        // The part is named "file" and carries the file's own name; ProgressRequestBody wraps the
        // file and receives the same callbacks object.
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        // folder is sent as a separate text/plain part; it is not the file content.
        val folderPart = RequestBody.create(MediaType.parse("text/plain"), folder)

        AppApiService.getInstance().uploadFile(AppSession.getSessionInstance().authToken, folderPart, body).enqueue(object : Callback<BaseSingleObjectResp<FileResp>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<FileResp>>, t: Throwable) {
                // A transport failure goes to the callbacks like an HTTP result, and is also posted
                // as an UPLOAD_FILE event.
                callbacks.onError(t.message.toString())
                postEventSingleResponse(ApiCode.UPLOAD_FILE, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<FileResp>>, response: Response<BaseSingleObjectResp<FileResp>>) {
                if (response.isSuccessful) {
                    val resp = response.body()
                    // Success here depends only on a non-empty docName; responseCode is never
                    // checked. Any exception in this block is printed and reported through
                    // onError.
                    try {
                        val data = (resp ?: throw NullPointerException()).data
                        // Example: data whose docName is null or "" goes to onError, while docName
                        // "a.pdf" calls onFinish("a.pdf"). The !! holds because the null check
                        // comes first in the same condition.
                        if (data != null && data.docName != null && !TextUtils.isEmpty(data.docName)) {
                            callbacks.onFinish(data.docName!!)
                        } else {
                            // response.message() is the HTTP status text from the response line,
                            // not resp.message from the body.
                            callbacks.onError(response.message())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callbacks.onError(response.message())
                    }

                } else {
                    // Non-2xx upload responses go only to onError; unlike transport failures, no
                    // UPLOAD_FILE event is posted, and getErrorMessage is not used.
                    callbacks.onError(response.message())
                }
            }
        })
    }

    /**
     * Posts ADD_SITE_DATA with an empty message on success; no response data is forwarded.
     */
    fun addSiteData(addSiteData: AddSiteData) {
        AppApiService.getInstance().addSiteData(AppSession.getSessionInstance().authToken, addSiteData).enqueue(object : Callback<BaseSingleObjectResp<Any>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<Any>>, t: Throwable) {
                postEventSingleResponse(ApiCode.ADD_SITE_DATA, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<Any>>, response: Response<BaseSingleObjectResp<Any>>) {
                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    if (resp.responseCode == 1) {
                        postEventSingleResponse(ApiCode.ADD_SITE_DATA, true, "")
                    } else {
                        postEventSingleResponse(ApiCode.ADD_SITE_DATA, false, resp.message ?: throw NullPointerException())
                    }
                } else {
                    if(response.code()==401){
                        postEventSingleResponse(ApiCode.ADD_SITE_DATA, false, "Some one else logged-in")
                    }else{
                        postEventSingleResponse(ApiCode.ADD_SITE_DATA, false, getErrorMessage(response))
                    }
                }
            }
        })
    }

    /**
     * Sends the AddSiteInfo through updateSiteInfo but tags its events ADD_SITE_INFO, so listeners
     * must match on that code.
     */
    fun addSiteInfoData(addSiteInfo: AddSiteInfo) {
        AppApiService.getInstance().updateSiteInfo(AppSession.getSessionInstance().authToken, addSiteInfo).enqueue(object : Callback<BaseSingleObjectResp<Any>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<Any>>, t: Throwable) {
                postEventSingleResponse(ApiCode.ADD_SITE_INFO, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<Any>>, response: Response<BaseSingleObjectResp<Any>>) {
                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    if (resp.responseCode == 1) {
                        postEventSingleResponse(ApiCode.ADD_SITE_INFO, true, "")
                    } else {
                        postEventSingleResponse(ApiCode.ADD_SITE_INFO, false, resp.message ?: throw NullPointerException())
                    }
                } else {
                    if(response.code()==401){
                        postEventSingleResponse(ApiCode.ADD_SITE_INFO, false, "Some one else logged-in")
                    }else{
                        postEventSingleResponse(ApiCode.ADD_SITE_INFO, false, getErrorMessage(response))
                    }
                }
            }
        })
    }


    /**
     * Both ids are passed to getLastVisitedSite; a success event carries the returned AddSiteData,
     * the same type addSiteData sends.
     */
    fun getLastVisitSiteData(userId: Int, siteId: Int) {
        AppApiService.getInstance().getLastVisitedSite(AppSession.getSessionInstance().authToken, userId, siteId).enqueue(object : Callback<BaseSingleObjectResp<AddSiteData>> {
            override fun onFailure(call: Call<BaseSingleObjectResp<AddSiteData>>, t: Throwable) {
                postEventSingleResponse(ApiCode.LAST_VISIT_SITE_DETAIL, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<AddSiteData>>, response: Response<BaseSingleObjectResp<AddSiteData>>) {
                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    if (resp.responseCode == 1) {
                        postEventSingleResponse(ApiCode.LAST_VISIT_SITE_DETAIL, true, "", resp.data ?: throw NullPointerException())
                    } else {
                        postEventSingleResponse(ApiCode.LAST_VISIT_SITE_DETAIL, false, resp.message ?: throw NullPointerException())
                    }
                } else {
                    if(response.code()==401){
                        postEventSingleResponse(ApiCode.LAST_VISIT_SITE_DETAIL, false, "Some one else logged-in")
                    }else{
                        postEventSingleResponse(ApiCode.LAST_VISIT_SITE_DETAIL, false, getErrorMessage(response))
                    }
                }
            }
        })
    }


    /**
     * It reads nothing from AppSession, so the request does not depend on a stored token. The
     * AppVersion comes back in an APP_VERSION event, and a 401 gets no special text.
     */
    fun getAppVersion(){
        AppApiService.getInstance().getApplicationVersion().enqueue(object :Callback<BaseSingleObjectResp<AppVersion>>{
            override fun onFailure(call: Call<BaseSingleObjectResp<AppVersion>>, t: Throwable) {
                postEventSingleResponse(ApiCode.APP_VERSION, false, t.message.toString())
            }

            override fun onResponse(call: Call<BaseSingleObjectResp<AppVersion>>, response: Response<BaseSingleObjectResp<AppVersion>>) {

                if (response.isSuccessful) {
                    val resp = response.body() ?: throw NullPointerException()
                    if (resp.responseCode == 1) {
                        postEventSingleResponse(ApiCode.APP_VERSION, true, "", resp.data ?: throw NullPointerException())
                    } else {
                        postEventSingleResponse(ApiCode.APP_VERSION, false, resp.message ?: throw NullPointerException())
                    }
                } else {
                    postEventSingleResponse(ApiCode.APP_VERSION, false, getErrorMessage(response))
                }
            }
        })
    }



    /* GMS API Calls */
    public fun getDistanceMatrix(origin :String,  destination : String, apiCode: ApiCode) {
        // The caller picks the ApiCode, so separate distance requests can be told apart by their
        // events. "imperial" and AppConstants.GMS_API_KEY go to getDistances on every call, along
        // with origin and destination as given.
        GmsApiService.getInstance().getDistances("imperial", origin, destination, AppConstants.GMS_API_KEY).enqueue(object : Callback<DistanceMatrixResp> {
            override fun onFailure(call: Call<DistanceMatrixResp>, t: Throwable) {
                postEventSingleResponse(apiCode, false, t.message.toString())
            }
            override fun onResponse(call: Call<DistanceMatrixResp>, response: Response<DistanceMatrixResp>) {

                if (response.isSuccessful) {
                    val resp = response.body()
                    // Serialises the whole response body to JSON and logs it under the tag
                    // "distances" on each successful call.
                    Log.d("distances",Gson().toJson(resp))
                    // The response object is posted as is; no responseCode check applies here,
                    // unlike the backend calls.
                    postEventSingleResponse(apiCode, true, "", resp ?: throw NullPointerException())
                } else {
                    // getErrorMessage expects the AppErrorBody shape; an error body that lacks
                    // both of its fields leaves them null and yields the fallback text.
                    postEventSingleResponse(apiCode, false, getErrorMessage(response))
                }
            }
        })
    }
    /**
     * Builds a display message from a failed response's error body for the handlers above.
     * errorDescription is used first, then message, then the fixed fallback. For example, a body
     * with message set and errorDescription absent gives that message, and a body with both set
     * gives errorDescription.
     */
    fun getErrorMessage(response: Response<*>): String {
        try {
            // errorBody() may be null, which makes the reader null too. When parsing throws, or
            // returns null so that reading a field on the next line throws, the catch below
            // returns the fallback.
            val errorBody = Gson().fromJson(response.errorBody()?.charStream(), AppErrorBody::class.java)
            return errorBody.errorDescription ?: errorBody.message ?: "Some thing went wrong"
        } catch (e: Exception) {
            // The stack trace is printed, but the caller only sees the fixed fallback text.
            e.printStackTrace()
            return "Some thing went wrong"
        }
    }


}
