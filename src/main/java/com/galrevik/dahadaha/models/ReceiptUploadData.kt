package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for receipt upload response.
 */
@JsonClass(generateAdapter = true)
class ReceiptUploadData : ErrorResponse() {
    /**
     * These two keys are lower camel case, unlike the PascalCase keys elsewhere.
     */
    @Json(name = "result") var result: String? = null
    @Json(name = "resultHeader") var resultHeader: String? = null
}
