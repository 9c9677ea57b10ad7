/*
 * Adds the sending device to the inherited consumer fields, all in one JSON object.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ConsumerRequest : ConsumerData() {
    @Json(name = "ConsumerDevice")
    var device: ConsumerDevice? = null
}
