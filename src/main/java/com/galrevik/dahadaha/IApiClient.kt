/*
 * Declares the app's HTTP endpoints for Retrofit. Retrofit builds an implementation in which each
 * method returns an unexecuted Call, and no request is sent until it is run with execute() or
 * enqueue(). Paths have no leading slash, so they resolve against the path of the Retrofit base
 * URL. Most endpoints decode a List even for lookups by id, so callers read elements from the
 * list. Six posts return the raw ResponseBody instead of a model. Request and response models are
 * mapped through the converter the Retrofit instance is built with.
 */
package com.galrevik.dahadaha

import com.galrevik.dahadaha.models.BurnCodeRequest
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.models.CellularPreCheckResponse
import com.galrevik.dahadaha.models.CheckCapCollectionAmountResponse
import com.galrevik.dahadaha.models.CheckCodeRequest
import com.galrevik.dahadaha.models.CheckCodeResponse
import com.galrevik.dahadaha.models.CheckOtpRequest
import com.galrevik.dahadaha.models.CheckSplashData
import com.galrevik.dahadaha.models.CheckSplashRequest
import com.galrevik.dahadaha.models.CityData
import com.galrevik.dahadaha.models.CollectionData
import com.galrevik.dahadaha.models.ConsumerRequest
import com.galrevik.dahadaha.models.DirectCollectRequest
import com.galrevik.dahadaha.models.FeedbackData
import com.galrevik.dahadaha.models.FeedbackType
import com.galrevik.dahadaha.models.LogDrawingTransactionsRequest
import com.galrevik.dahadaha.models.MarkNotificationAsReadRequest
import com.galrevik.dahadaha.models.NotificationCountData
import com.galrevik.dahadaha.models.NotificationData
import com.galrevik.dahadaha.models.OtpDataResponse
import com.galrevik.dahadaha.models.OutletRequest
import com.galrevik.dahadaha.models.OutletResponseData
import com.galrevik.dahadaha.models.PrizeBuyRequest
import com.galrevik.dahadaha.models.PrizeData
import com.galrevik.dahadaha.models.PrizeRequest
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.PromotionDirectWinRequest
import com.galrevik.dahadaha.models.PromotionPrecheckData
import com.galrevik.dahadaha.models.PromotionPrecheckRequest
import com.galrevik.dahadaha.models.PushData
import com.galrevik.dahadaha.models.ReceiptData
import com.galrevik.dahadaha.models.ReceiptRequest
import com.galrevik.dahadaha.models.ReceiptUploadData
import com.galrevik.dahadaha.models.SaveSurveyRequest
import com.galrevik.dahadaha.models.SetCellularDataRequest
import com.galrevik.dahadaha.models.SetCellularDataResponse
import com.galrevik.dahadaha.models.SurveyData
import com.galrevik.dahadaha.models.VerifyMsisdnRequest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.models.VoucherPrecheckRequest
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface IApiClient {

    @POST("api/burnCode")
    fun burnCode(@Body request: BurnCodeRequest): Call<List<BurnCodeResponse>>

    @POST("api/buyPrize")
    fun buyPrize(@Body request: PrizeBuyRequest): Call<List<VoucherData>>

    /**
     * Both values go into the query string as CDSUUID and configurationId, URL-encoded by
     * Retrofit. Unlike the lookups around it, this decodes a single object rather than a list.
     */
    @GET("api/CheckCapCollectionAmount")
    fun checkCapCollectionAmount(@Query("CDSUUID") cdsuuid: String,
                                 @Query("configurationId") configurationId: String): Call<CheckCapCollectionAmountResponse>

    @POST("api/checkCode")
    fun checkCode(@Body request: CheckCodeRequest): Call<List<CheckCodeResponse>>

    /**
     * The Kotlin name differs from the endpoint: this posts to api/checkPincode and shares its
     * response model with verifyMsisdn.
     */
    @POST("api/checkPincode")
    fun checkOtp(@Body request: CheckOtpRequest): Call<OtpDataResponse>

    @POST("api/checksplash")
    fun checkSplash(@Body request: CheckSplashRequest): Call<List<CheckSplashData>>

    /**
     * burnCode, directCollect and directWin all decode into the same BurnCodeResponse list, so
     * their results can be handled by one code path.
     */
    @POST("api/directCollect")
    fun directCollect(@Body request: DirectCollectRequest): Call<List<BurnCodeResponse>>

    /**
     * The Int is turned into text and URL-encoded into the path segment. The parameter is named
     * promotionID, but it fills the citiescounties path.
     */
    @GET("api/citiescounties/{id}")
    fun getCities(@Path("id") promotionID: Int) : Call<List<CityData>>

    @GET("api/collections/{id}")
    fun getCollections(@Path("id") cdsuuid: String): Call<List<CollectionData>>

    @GET("api/feedbacktypes")
    fun getFeedbackTypes() : Call<List<FeedbackType>>

    @GET("api/notificationCount/{id}")
    fun getNotificationCount(@Path("id") cdsuuid: String): Call<List<NotificationCountData>>

    /**
     * A GET on api/notifications/{id} reads the list, while markNotificationAsRead posts to
     * api/notifications with no id. The same GET/POST pairing exists for api/survey.
     */
    @GET("api/notifications/{id}")
    fun getNotifications(@Path("id") cdsuuid: String): Call<List<NotificationData>>

    @POST("api/outlets")
    fun getOutlets(@Body request: OutletRequest) : Call<List<OutletResponseData>>

    @POST("api/prizeList")
    fun getPrizes(@Body request: PrizeRequest): Call<List<PrizeData>>

    /**
     * The path-id form and the plain api/promotions form decode the same PromotionData list type.
     */
    @GET("api/promotions/{id}")
    fun getPromotion(@Path("id") promotionID: Int) : Call<List<PromotionData>>

    @GET("api/promotions")
    fun getPromotions() : Call<List<PromotionData>>

    @POST("api/ReceiptDetails")
    fun getReceipt(@Body request: ReceiptRequest): Call<List<ReceiptData>>

    @GET("api/survey/{id}")
    fun getSurvey(@Path("id") surveyID: Int): Call<List<SurveyData>>

    @GET("api/voucherCodes/{id}")
    fun getVoucherCodes(@Path("id") cdsuuid: String): Call<List<VoucherData>>

    /**
     * Returns the undecoded OkHttp ResponseBody, which keeps its connection until it is closed, so
     * a caller that reads it must close it.
     */
    @POST("api/LogDrawingTransactions")
    fun logDrawingTransActions(@Body logDrawingTransactionsRequest: LogDrawingTransactionsRequest): Call<ResponseBody>

    @POST("api/notifications")
    fun markNotificationAsRead(@Body request: MarkNotificationAsReadRequest) : Call<ResponseBody>

    @POST("api/PromotionPrecheck")
    fun promotionPrecheck(@Body request: PromotionPrecheckRequest) : Call<List<PromotionPrecheckData>>

    @POST("api/directWin")
    fun directWin(@Body request: PromotionDirectWinRequest): Call<List<BurnCodeResponse>>

    @POST("api/consumer")
    fun saveConsumer(@Body consumer: ConsumerRequest): Call<ResponseBody>

    @POST("api/feedback")
    fun saveFeedback(@Body feedback: FeedbackData): Call<ResponseBody>

    @POST("api/PushToken")
    fun savePushToken(@Body data: PushData): Call<ResponseBody>

    @POST("api/survey")
    fun saveSurvey(@Body survey: SaveSurveyRequest): Call<ResponseBody>

    @POST("api/SetCellularData")
    fun setCellularData(@Body request: SetCellularDataRequest): Call<List<SetCellularDataResponse>>

    @Multipart
    @POST("api/UploadReceipts")
    fun uploadReceipt(@PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
                      @Part images: Array<MultipartBody.Part>
    ): Call<List<ReceiptUploadData>>

    @POST("api/verifyMsisdn")
    fun verifyMsisdn(@Body request: VerifyMsisdnRequest): Call<OtpDataResponse>

    @POST("api/voucherPrecheck")
    fun voucherPrecheck(@Body request: VoucherPrecheckRequest): Call<List<CellularPreCheckResponse>>

}
