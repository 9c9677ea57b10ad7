/*
 * Extends ErrorResponse with the flags and identifiers returned for a checked code, each read from
 * the capitalized JSON key in its annotation.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CheckCodeResponse : ErrorResponse() {

    /**
     * Non-null, so a missing ConsentRequired key leaves the default false.
     */
    @Json(name = "ConsentRequired")
    var consentRequired: Boolean = false

    @Json(name = "PromotionID")
    var promotionID: String? = null

    @Json(name = "IsDrawing")
    var isDrawing: Boolean? = false

    @Json(name = "ConfigurationID")
    var configurationID: String? = null

    /**
     * The Kotlin name otpRequired reads the GSMVerificationRequired key.
     */
    @Json(name = "GSMVerificationRequired")
    var otpRequired: Boolean? = false

    @Json(name = "DrawingText")
    var drawingText: String? = null

    @Json(name = "IsCapCollection")
    var isCapCollection: Boolean? = false

    @Json(name = "FlowLabel")
    var flowLabel: String? = null
}
