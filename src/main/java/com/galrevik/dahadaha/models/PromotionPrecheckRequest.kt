package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for promotion precheck request.
 */
@JsonClass(generateAdapter = true)
class PromotionPrecheckRequest {
    @Json(name = "CDSUUID")
    var cdsuuid: String? = null
    @Json(name = "PromotionID")
    var promotionID: Int? = null
}
