/*
 * Request body pairing a Pincode with a CDSUUID, both null until set, serialized through a
 * generated Moshi adapter.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CheckCodeRequest {

    @Json(name = "Pincode")
    var pincode: String? = null

    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

}
