/*
 * One feedback category, its text paired with the numeric ID that FeedbackData sends.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class FeedbackType {
    @Json(name = "FeedbackType")
    var feedbackType: String? = null

    @Json(name = "FeedbackTypeID")
    var feedbackTypeID: Int? = null
}
