/*
 * Request body serialized by Moshi's generated adapter; each nullable field maps to the JSON key
 * in its @Json annotation and stays null until a caller sets it.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class BurnCodeRequest {

    @Json(name = "Pincode")
    var pincode: String? = null

    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    @Json(name = "configurationId")
    var configurationID: String? = null

    @Json(name = "token")
    var token: String? = null

    @Json(name = "flowLabel")
    var flowLabel: String? = null
}
