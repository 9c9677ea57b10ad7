/*
 * Request body carrying the currency and configuration ids, both sent as empty strings unless set.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PrizeRequest {
    @Json(name = "CurrencyID")
    var currencyID: String? = ""

    @Json(name = "ConfigurationID")
    var configurationID: String? = ""
}
