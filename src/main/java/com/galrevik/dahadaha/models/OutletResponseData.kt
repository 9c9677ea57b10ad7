/*
 * Holds one outlet's location record, decoded by a Moshi-generated adapter, and inherits
 * ErrorResponse; each field stays null when its JSON key is absent.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class OutletResponseData:ErrorResponse() {
    @Json(name = "CountyID")
    var countyID: Int? = null

    @Json(name = "CountyName")
    var countyName: String? = null

    @Json(name = "Address")
    var address: String? = null

    @Json(name = "OutletName")
    var outletName: String? = null

    @Json(name = "Lat")
    var latitude: Double? = null

    /**
     * The JSON key Long fills longitude, paired with Lat above.
     */
    @Json(name = "Long")
    var longitude: Double? = null

    @Json(name = "CityID")
    var cityID: Int? = null

    @Json(name = "CityName")
    var cityName: String? = null

}
