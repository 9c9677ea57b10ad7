/*
 * Wrapper whose only field holds the profile found under the JSON key "user".
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class WebviewUserDataContainer {
	var user: WebviewUserData? = null
}
