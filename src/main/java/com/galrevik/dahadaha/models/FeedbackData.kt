/*
 * Feedback submission body with contact details, a summary, a description and a feedback type ID.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class FeedbackData {
    @Json(name = "CDSUUID")
    var cdsuuid: String? = null

    @Json(name = "ContactEmail")
    var contactEmail: String? = null

    @Json(name = "ContactName")
    var contactName: String? = null

    @Json(name = "ContactPhone")
    var contactPhone: String? = null

    @Json(name = "Description")
    var description: String? = null

    /**
     * Uses the same key as the ID in FeedbackType, which pairs each ID with its text.
     */
    @Json(name = "FeedbackTypeID")
    var feedbackTypeID: Int? = null

    @Json(name = "Summary")
    var summary: String? = null
}
