/*
 * Describes one prize, decoded by a Moshi-generated adapter: stock status, amount, descriptions
 * and image URL, plus whatever it inherits from ErrorResponse; fields stay null when their keys
 * are missing.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PrizeData:ErrorResponse() {
    @Json(name = "prizeId")
    var prizeId : String? = null

    @Json(name = "stockStatus")
    var status : Int? = null

    @Json(name = "amount")
    var amount :Int? = null

    @Json(name = "currencyId")
    var currencyId : String? = null

    @Json(name = "shortDescription")
    var shortDescription : String? = null

    @Json(name = "description")
    var description : String? = null

    @Json(name = "redeemDescription")
    var redeemDescription : String? = null

    @Json(name = "name")
    var name : String? = null

    /**
     * Filled from the JSON key prizePrice, not from a key named for the footer.
     */
    @Json(name = "prizePrice")
    var footerDescription : String? = null

    @Json(name = "imgUrl")
    var imgUrl: String? = null
}
