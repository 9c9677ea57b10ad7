/*
 * Request body for a direct collect; every field is nullable and starts null.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DirectCollectRequest {
    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    /**
     * JSON keys are case-sensitive, so the lowercase names here and on flowLabel must stay exactly
     * as written.
     */
    @Json(name = "configurationId")
    var configurationID: String? = null

    @Json(name = "CurrencyID")
    var currencyID: String? = null

    @Json(name = "flowLabel")
    var flowLabel: String? = null

    @Json(name = "Token")
    var token: String? = null
}
