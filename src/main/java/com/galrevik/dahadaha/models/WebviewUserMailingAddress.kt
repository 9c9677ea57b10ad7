/*
 * Mailing address reduced to one nullable municipality string, decoded by Moshi.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class WebviewUserMailingAddress {
	var municipality: String? = null
}
