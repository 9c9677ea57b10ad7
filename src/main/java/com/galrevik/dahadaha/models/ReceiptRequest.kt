package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for receipt request.
 */
@JsonClass(generateAdapter = true)
class ReceiptRequest {
    /**
     * Unset fields stay null and are left out by Moshi's default writer.
     */
    @Json(name = "ReceiptID") var receiptID: Int? = null
    @Json(name = "CDSUUID") var cdsuuid: String? = null
}
