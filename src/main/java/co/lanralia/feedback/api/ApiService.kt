/*
 * Declares the Retrofit endpoints for fetching SDK details, posting tracking data to a
 * caller-supplied path and requesting a trigger. Each returns a Call, parsed by Gson into
 * MobileSdk, Event or Trigger.
 */
package co.lanralia.feedback.api

import co.lanralia.feedback.model.Event
import co.lanralia.feedback.model.MobileSdk
import co.lanralia.feedback.model.Trigger

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @Headers("origin: www.google.com", "referrer: www.google.com")
    @GET("/public/v1/mobile_sdks/code/detail")
    fun getSdkDetail(
        @Query("app_id") appId: String,
        @Query("access_key") accessKey: String,
    ): Call<MobileSdk>

    /**
     * With encoded = true, slashes in fullUrl are kept, so a whole relative path can be passed
     * without escaping.
     */
    @POST("{fullUrl}")
    @Headers("Content-Type: application/json")
    fun getTrack(
        @Path(value = "fullUrl", encoded = true) fullUrl: String,
        @Body data: HashMap<String, Any>?
    ): Call<Event>

    @POST("/public/v1/mobile_sdks/code/trigger")
    @Headers("Content-Type: application/json")
    fun getTrigger(
        @Query("app_id") appId: String,
        @Query("access_key") accessKey: String,
        @Query("flow_id") flowId: String?,
        @Body data: HashMap<String, Any>?
    ): Call<Trigger>

}
