/*
 * Holds one Version string, empty by default, and also has no @JsonClass annotation.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json

class CheckSplashRequest {

    @Json(name = "Version")
    var version: String = ""
}
