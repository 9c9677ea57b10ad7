/*
 * Carries the phone number to verify, with the user ID and promotion ID.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for MSISDN verification request.
 */
@JsonClass(generateAdapter = true)
class VerifyMsisdnRequest {
    @Json(name ="Msisdn") var msisdn: String? = null
    @Json(name ="CDSUUID") var cdsuuid:String? = null
    /**
     * Defaults to -1 rather than null, so Moshi writes -1 unless the value is changed.
     */
    @Json(name = "PromotionID") var promotionID: Int? = -1
}
