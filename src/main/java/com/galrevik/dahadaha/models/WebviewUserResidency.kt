/*
 * Residency holding just a nullable country string, decoded by Moshi under "country".
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class WebviewUserResidency {
	var country: String? = null
}
