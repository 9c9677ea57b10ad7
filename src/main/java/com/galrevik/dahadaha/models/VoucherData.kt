/*
 * Models one voucher or prize record that a Moshi-generated adapter decodes from JSON, binding
 * each property to the key named in its @Json annotation. Nearly every property is nullable and
 * starts as null, so a missing key leaves null instead of failing. The prize type is kept as the
 * raw string and mapped to PrizeType only when prizeType is read, whereas Moshi maps voucherStatus
 * to its enum during decoding.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class VoucherData {
    @Json(name = "ConfigurationID")
    var configurationID: String? = null

    @Json(name = "PrizeType")
    var prizeTypeName: String? = null

    /**
     * Matches constant names exactly and case-sensitively. A null or unmatched name gives null.
     */
    val prizeType: PrizeType?
        get() = PrizeType.values().firstOrNull { it.name == prizeTypeName }

    @Json(name = "MapAvailable")
    var mapAvailable: Int? = null

    @Json(name = "CurrencyType")
    var currencyType: Int? = null

    @Json(name = "Status")
    var status: Int? = null

    @Json(name = "CollectionAmount")
    var collectionAmount: Int? = null

    @Json(name = "voucher")
    var voucher: String? = null

    @Json(name = "HyperlinkText")
    var hyperLinkText: String? = null

    @Json(name = "imgUrl")
    var imgUrl: String? = null

    @Json(name = "shortDescription")
    var shortDescription: String? = null

    @Json(name = "description")
    var description: String? = null

    @Json(name = "walletRollingTotal")
    var walletRollingTotal: Int? = null

    /**
     * Defaults to false, so a response lacking this key reads as false, but an explicit JSON null
     * still stores null.
     */
    @Json(name = "InAppRating")
    var showInAppRating: Boolean? = false

    @Json(name = "HyperlinkAddress")
    var hyperLinkAddress: String? = null

    @Json(name = "totalAmount")
    var totalAmount: String? = null

    /**
     * Decoded through the lowercase wire names in VoucherStatus; an unrecognized string makes
     * Moshi's enum adapter throw instead of giving null.
     */
    @Json(name = "voucherStatus")
    var voucherStatus: VoucherStatus? = null

    @Json(name = "amount")
    var amount: Int? = null

    @Json(name = "GSMVerificationRequired")
    var otpRequired: Boolean? = null

    @Json(name = "PromotionName")
    var promotionName: String? = null

    @Json(name = "currencyId")
    var currencyID: String? = null

    @Json(name = "redeemDescription")
    var redeemDescription: String? = null

    /**
     * Numeric counterpart to PrizeType; prizeType takes its value from the name string only, never
     * from this ID.
     */
    @Json(name = "PrizeTypeID")
    var prizeTypeID: Int? = null

    @Json(name = "RemainingDuration")
    var remainingDuration: String? = null

    // Custom field to distinguish Common from Collection data
    var dataType: DataType = DataType.Common

    @Json(name = "prizeId")
    var prizeId: String? = null

    @Json(name = "PrizeListHeader")
    var prizeListHeader: String? = null

    @Json(name = "PromotionID")
    var promotionID: Int? = null

    enum class DataType {
        Common, Collection
    }

    /**
     * Each wire name equals its constant name, so Moshi and the name lookup in prizeType accept
     * the same strings. Renaming either side breaks one of them.
     */
    enum class PrizeType {
        @Json(name = "QR") QR,
        @Json(name = "Code") Code,
        @Json(name = "Internet") Internet,
        @Json(name = "Drawing") Drawing
    }


    enum class VoucherStatus {
        @Json(name = "claimed") Claimed,
        @Json(name = "redeemed") Redeemed,
        @Json(name = "expired") Expired
    }
}
