/*
 * Request body pairing a CDSUUID with a prize ID, written by Moshi under capitalized keys.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class VoucherPrecheckRequest {
	@Json(name = "CDSUUID")
	var cdsuuid: String? = null

	@Json(name = "PrizeID")
	var prizeID: String? = null
}
