/*
 * Request body naming a configuration, a CDSUUID and a prize; both id fields start as empty
 * strings, while cdsuuid starts null.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PrizeBuyRequest {

    @Json(name = "ConfigurationID")
    var configurationID: String? = ""

    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    @Json(name = "PrizeID")
    var prizeID: String? = ""
}
