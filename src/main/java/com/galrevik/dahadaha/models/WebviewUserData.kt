/*
 * User profile decoded by Moshi with property names as JSON keys; the Date fields need a Date
 * adapter registered on the Moshi instance, since Moshi has none built in.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
class WebviewUserData {
    var familyName: String? = null
    var givenName: String? = null
    var gender: String? = null
    var mobileNumber: String? = null
    var email: String? = null
    var birthday: Date? = null
    var created: Date? = null
    var lastLogin: Date? = null
    var mailingAddress: WebviewUserMailingAddress? = null
    var residency: WebviewUserResidency? = null
}
