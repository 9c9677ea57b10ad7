/*
 * Request body for a direct win, carrying flow label, configuration id, CDSUUID, token and an
 * optional comment; fields left unset stay null.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PromotionDirectWinRequest {

    @Json(name = "flowLabel")
    var flowLabel: String? = null

    @Json(name = "configurationId")
    var configurationID: String? = null

    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    @Json(name = "Token")
    var token: String? = null

    @Json(name = "Comment")
    var comment: String? = null


}
