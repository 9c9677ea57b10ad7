/*
 * Combines a display flag with optional splash and redirect data; it has no @JsonClass annotation,
 * so no adapter is generated for it.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json

class CheckSplashData {

    @Json(name = "DisplaySplash")
    var display: Boolean = false

    @Json(name = "SplashScreen")
    var splashScreenData: SplashScreenData? = null

    @Json(name = "Redirect")
    var redirectData: RedirectData? = null
}
