/*
 * Outlet search body built from city and county names, coordinates, a promotion and a radius.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class OutletRequest {
    @Json(name = "CityName")
    var cityName: String? = null

    @Json(name = "CountyName")
    var countyName: String? = null

    /**
     * Latitude and longitude are strings, so numeric coordinates are converted to text before
     * being set.
     */
    @Json(name = "Lat")
    var latitude: String? = null

    @Json(name = "Long")
    var longitude: String? = null

    @Json(name = "PromotionID")
    var promotionID: Int? = null

    @Json(name = "Radius")
    var radius: Int? = null
}
