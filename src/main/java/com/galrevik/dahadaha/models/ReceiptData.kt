/*
 * Holds the receipt response that Moshi decodes. It adds the receipt ID, number, status and viewer
 * note to whatever ErrorResponse carries, and nests each image URL in its own object.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for receipt response.
 */
@JsonClass(generateAdapter = true)
class ReceiptData : ErrorResponse() {

    class ReceiptImageData {

        @Json(name = "ImgUrl") var imgUrl: String? = null
    }

    @Json(name = "ReceiptID") var receiptID: Int? = null
    @Json(name = "ReceiptNo") var receiptNo: String? = null
    @Json(name = "ReceiptStatus") var receiptStatus: String? = null
    /**
     * Status arrives both as text and as a numeric ID, and both stay null when the JSON leaves
     * them out.
     */
    @Json(name = "ReceiptStatusID") var receiptStatusID: Int? = null
    @Json(name = "ViewerNote") var viewerNote: String? = null
    @Json(name = "Images") var images: List<ReceiptImageData>? = null
}
