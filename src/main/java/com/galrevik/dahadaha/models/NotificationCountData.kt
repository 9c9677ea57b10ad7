/*
 * Unread notification count; reads as 0 when the key is missing, but null when the JSON gives
 * null.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NotificationCountData {
    @Json(name = "UnreadNotificationCount")
    var unreadCount: Int? = 0
}
