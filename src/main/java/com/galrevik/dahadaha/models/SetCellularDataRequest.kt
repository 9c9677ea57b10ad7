/*
 * Carries the request that sets cellular data for a prize: user ID, target phone number, prize ID
 * and voucher code, all as strings.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for cellular set data request.
 */
@JsonClass(generateAdapter = true)
class SetCellularDataRequest {
    @Json(name = "CDSUUID") var cdsuuid: String? = null
    @Json(name = "PhoneNumber") var phoneNumber: String? = null
    @Json(name = "PrizeID") var prizeID: String? = null
    @Json(name = "VoucherCode") var voucherCode: String? = null
}
