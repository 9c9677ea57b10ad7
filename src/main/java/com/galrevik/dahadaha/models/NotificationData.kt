/*
 * One notification entry as parsed by Moshi, with its type, text, image, date and related
 * promotion and transaction.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NotificationData {
    @Json(name = "ImgUrl")
    var imgUrl: String? = null

    @Json(name = "Message")
    var message: String? = null

    /**
     * Kept as a string, so any date parsing happens outside this class.
     */
    @Json(name = "NotificationDate")
    var notificationDate: String? = null

    @Json(name = "NotificationType")
    var notificationType: String? = null

    @Json(name = "NotificationTypeID")
    var notificationTypeID: Int? = null

    @Json(name = "Parameter")
    var parameter: Int? = null

    @Json(name = "PromotionName")
    var promotionName: String? = null

    @Json(name = "TransactionID")
    var transactionID: Int? = null

    /**
     * The defaults -1 here and 0 below apply only when a key is missing; an explicit JSON null
     * still sets null.
     */
    @Json(name = "NotificationID")
    var notificationID: Int? = -1

    /**
     * An Int, not a Boolean, so the JSON must give a number here.
     */
    @Json(name = "IsRead")
    var isRead: Int? = 0
}
