/*
 * Names the consumer and the notification to mark as read.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class MarkNotificationAsReadRequest {
    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    /**
     * Starts at -1 rather than null, so an unset ID holds -1.
     */
    @Json(name = "NotificationID")
    var notificationID: Int? = -1
}
