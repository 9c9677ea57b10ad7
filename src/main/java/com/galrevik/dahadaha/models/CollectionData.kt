/*
 * Response holding two voucher lists under separate keys, plus the error fields inherited from
 * ErrorResponse, so one parse carries either outcome.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CollectionData : ErrorResponse() {
    @Json(name = "CapCollection")
    var capResult: List<VoucherData>? = null

    @Json(name = "PointCollection")
    var pointResult: List<VoucherData>? = null
}
