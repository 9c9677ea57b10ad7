/*
 * Consumer profile fields mapped to JSON keys by Moshi; the class is open so ConsumerRequest can
 * add a device while reusing these keys.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
open class ConsumerData {
    /**
     * Date is not a built-in Moshi type, so its JSON form depends on the date adapter the Moshi
     * instance uses.
     */
    @Json(name = "Birthdate")
    var birthdate: Date? = null

    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    @Json(name = "City")
    var city: String? = null

    @Json(name = "Country")
    var country: String? = null

    @Json(name = "Email")
    var email: String? = null

    @Json(name = "Msisdn")
    var msisdn: String? = null

    @Json(name = "Name")
    var name: String? = null

    @Json(name = "Surname")
    var surname: String? = null
}
