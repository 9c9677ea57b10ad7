package com.galrevik.dahadaha.models

import com.squareup.moshi.Json

/**
 * Moshi data generate for push token data.
 */
class PushData {
    @Json(name = "PushToken") var token: String? = null
    @Json(name = "CDSUUID") var cdsuuid: String? = null
}
