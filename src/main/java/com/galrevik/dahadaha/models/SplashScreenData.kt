package com.galrevik.dahadaha.models

import com.squareup.moshi.Json

/**
 * Moshi data generate for splash screen data.
 */
class SplashScreenData {
    @Json(name = "Content") var content: String? = null
    /**
     * Stays false when ButtonEnabled is absent from the JSON.
     */
    @Json(name = "ButtonEnabled") var buttonEnabled: Boolean = false
}
