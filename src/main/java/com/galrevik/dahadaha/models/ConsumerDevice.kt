/*
 * Describes the device sent with a consumer; every field is a non-null string, empty by default,
 * so each key always has a string value.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ConsumerDevice {
    @Json(name = "DeviceId")
    var id: String = ""

    @Json(name = "DeviceBrand")
    var brand: String = ""

    @Json(name = "DeviceModel")
    var model: String = ""

    /**
     * The only field with a preset value, so callers need not set it.
     */
    @Json(name = "OS")
    var os: String = "Android"

    @Json(name = "OSVersion")
    var osVersion: String = ""

    @Json(name = "ApplicationVersion")
    var appVersion: String = ""
}
