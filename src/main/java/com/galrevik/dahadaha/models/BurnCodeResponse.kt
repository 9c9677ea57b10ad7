/*
 * Extends ErrorResponse with two nullable VoucherData lists read from CollectionResult and
 * WonResult, so either may be absent in a parsed response.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class BurnCodeResponse : ErrorResponse() {

    @Json(name = "CollectionResult")
    var collectionResult: List<VoucherData>? = null

    @Json(name = "WonResult")
    var winResult: List<VoucherData>? = null

}
