package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for cellular set data response.
 */
@JsonClass(generateAdapter = true)
class SetCellularDataResponse : ErrorResponse() {
    @Json(name = "Message") var message: String? = null
    /**
     * An absent key leaves false; an explicit JSON null sets null.
     */
    @Json(name = "InAppRating") var showInAppRating: Boolean? = false
}
