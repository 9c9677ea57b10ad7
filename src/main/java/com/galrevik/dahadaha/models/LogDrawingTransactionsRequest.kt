/*
 * Request body linking a consumer and a promotion to a pincode and a confirmed flag; each field
 * stays null until set.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class LogDrawingTransactionsRequest {
    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    /**
     * Nullable, so an unset flag is null rather than false.
     */
    @Json(name = "Confirmed")
    var confirmed: Boolean? = null

    @Json(name = "Pincode")
    var pincode: String? = null

    @Json(name = "PromotionID")
    var promotionId: Int? = null
}
