/*
 * Immutable model whose constructor defaults both fields to null, so missing CurrencyName or
 * Amount keys still parse.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CheckCapCollectionAmountResponse(
    @Json(name = "CurrencyName")
    val currencyName: String? = null,
    @Json(name = "Amount")
    val amount: Int? = null,
)
