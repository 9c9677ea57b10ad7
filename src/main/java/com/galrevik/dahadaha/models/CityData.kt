/*
 * Holds a city and its nested counties as Moshi maps them from JSON; each field starts null and
 * stays null when its key is missing.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CityData {
    @Json(name = "CityID")
    var cityID: Int? = null

    @Json(name = "CityName")
    var cityName: String? = null

    @Json(name = "Counties")
    var counties: List<CountyData>? = null

    class CountyData {
        @Json(name = "CountyID")
        var countyID: Int? = null

        @Json(name = "CountyName")
        var countyName: String? = null
    }
}
