/*
 * Request body whose PromotionID defaults to -1 rather than null, so an unset ID is still
 * serialized as -1.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CheckOtpRequest {

    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    @Json(name = "Pincode")
    var pincode: String? = null

    @Json(name = "PromotionID")
    var promotionID: Int? = -1
}
