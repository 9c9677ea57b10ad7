/*
 * Result of a promotion precheck that inherits ErrorResponse; isAvailable stays false when the key
 * is absent.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PromotionPrecheckData:ErrorResponse() {
    @Json(name = "isAvailable")
    var isAvailable: Boolean = false

    @Json(name = "Message")
    var message: String? = null
}
