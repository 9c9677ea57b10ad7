package com.galrevik.dahadaha.models

import com.squareup.moshi.Json

/**
 * Moshi data generate for redirect data.
 */
class RedirectData {
    /**
     * The wire key is CDSVersion; renaming the property does not change it.
     */
    @Json(name = "CDSVersion") var cdsVersion: String? = null
    @Json(name = "RedirectLogin") var redirectLogin: Boolean = false
}
