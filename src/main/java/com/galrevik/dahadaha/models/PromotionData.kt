/*
 * Carries one promotion's details, decoded from JSON by a Moshi-generated adapter and passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor handle the
 * same 25 fields in the same order, and CREATOR calls that constructor when the platform unpacks
 * the object. Nullable numbers, booleans and dates go through writeValue so that null survives,
 * while brand tags travel as typed BrandTagData entries.
 */
package com.galrevik.dahadaha.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
class PromotionData() : Parcelable {

    @Json(name = "PromotionID")
    var promotionID: Int? = null

    @Json(name = "PromotionName")
    var promotionName: String? = null

    @Json(name = "PromotionTypeID")
    var promotionTypeID: Int? = null

    @Json(name = "Title")
    var title: String? = null

    @Json(name = "Description")
    var description: String? = null

    @Json(name = "ImgUrl")
    var imgUrl: String? = null

    @Json(name = "DetailUrl")
    var detailUrl: String? = null

    @Json(name = "ConsentRequired")
    var consentRequired: Int? = null

    /**
     * Defaults to false rather than null, so an object built without JSON reports no drawing.
     */
    @Json(name = "IsDrawing")
    var isDrawing: Boolean? = false

    @Json(name = "CollectionAmount")
    var collectionAmount: Int? = null

    @Json(name = "Status")
    var status: Int? = null

    @Json(name = "BrandTags")
    var brandTags: List<BrandTagData>? = null

    @Json(name = "Color")
    var color: String? = null

    @Json(name = "BrandLogo")
    var brandLogo: String? = null

    @Json(name = "Startdate")
    var startdate: Date? = null

    @Json(name = "Enddate")
    var enddate: Date? = null

    @Json(name = "ImgBackgroundColor")
    var imgBackgroundColor: String? = null

    @Json(name = "RemainingDuration")
    var remainingDuration: String? = null

    @Json(name = "ConfigurationID")
    var configurationID: String? = null

    @Json(name = "CurrencyID")
    var currencyID: String? = null

    @Json(name = "FlowLabel")
    var flowLabel: String? = null

    /**
     * Filled from the GSMVerificationRequired key; starts at 0 rather than null when unset.
     */
    @Json(name = "GSMVerificationRequired")
    var otpRequired: Int? = 0

    @Json(name = "DrawingText")
    var drawingText: String? = null

    @Json(name = "CurrencyType")
    var currenyType: Int? = null


    /**
     * Rebuilds the object from a parcel written by writeToParcel; Parcel fields carry no names, so
     * each read must sit at the same position as its write or values land in the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        // readValue returns null when null was written, and as? turns any other type into null
        // instead of throwing.
        promotionID = parcel.readValue(Int::class.java.classLoader) as? Int
        promotionName = parcel.readString()
        promotionTypeID = parcel.readValue(Int::class.java.classLoader) as? Int
        title = parcel.readString()
        description = parcel.readString()
        imgUrl = parcel.readString()
        detailUrl = parcel.readString()
        consentRequired = parcel.readValue(Int::class.java.classLoader) as? Int
        collectionAmount = parcel.readValue(Int::class.java.classLoader) as? Int
        status = parcel.readValue(Int::class.java.classLoader) as? Int
        color = parcel.readString()
        brandLogo = parcel.readString()
        imgBackgroundColor = parcel.readString()
        remainingDuration = parcel.readString()
        configurationID = parcel.readString()
        currencyID = parcel.readString()
        flowLabel = parcel.readString()
        otpRequired = parcel.readValue(Int::class.java.classLoader) as? Int
        isDrawing = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        drawingText = parcel.readString()
        currenyType = parcel.readValue(Int::class.java.classLoader) as? Int
        // Passing the BrandTagData companion as the creator rebuilds each tag; a null list written
        // by writeTypedList comes back null.
        brandTags = parcel.createTypedArrayList(BrandTagData)
        // Dates were written with writeValue, which stores a Date as a Serializable, and are read
        // back the same way.
        startdate = parcel.readValue(Date::class.java.classLoader) as? Date
        enddate = parcel.readValue(Date::class.java.classLoader) as? Date
        // Byte 1 becomes true and 0 becomes false; for example, a true flag written as 1 reads
        // back as 1 != 0, which is true.
        isCommentWin = parcel.readByte() != 0.toByte()
    }

    /**
     * Its initializer runs inside this() before the constructor body, so the value read from the
     * parcel is not overwritten by false.
     */
    @Json(name="IsCommentWin")
    var isCommentWin : Boolean = false

    /**
     * Writes fields in the exact order the Parcel constructor reads them; a new field must go at
     * the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(promotionID)
        parcel.writeString(promotionName)
        parcel.writeValue(promotionTypeID)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(imgUrl)
        parcel.writeString(detailUrl)
        parcel.writeValue(consentRequired)
        parcel.writeValue(collectionAmount)
        parcel.writeValue(status)
        parcel.writeString(color)
        parcel.writeString(brandLogo)
        parcel.writeString(imgBackgroundColor)
        parcel.writeString(remainingDuration)
        parcel.writeString(configurationID)
        parcel.writeString(currencyID)
        parcel.writeString(flowLabel)
        parcel.writeValue(otpRequired)
        parcel.writeValue(isDrawing)
        parcel.writeString(drawingText)
        parcel.writeValue(currenyType)
        // Writes the list size, or -1 for null, then each tag through its own writeToParcel.
        parcel.writeTypedList(brandTags)
        parcel.writeValue(startdate)
        parcel.writeValue(enddate)
        parcel.writeByte(if (isCommentWin) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the platform finds it as the static creator field when unparcelling
     * PromotionData.
     */
    companion object CREATOR : Parcelable.Creator<PromotionData> {
        override fun createFromParcel(parcel: Parcel): PromotionData {
            return PromotionData(parcel)
        }

        override fun newArray(size: Int): Array<PromotionData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Brand name and logo pair, parcelled as two strings in name-then-logo order to match its
     * constructor.
     */
    class BrandTagData() : Parcelable {

        @Json(name = "BrandName")
        var brandName: String? = null

        @Json(name = "BrandLogo")
        var brandLogo: String? = null


        constructor(parcel: Parcel) : this() {
            brandName = parcel.readString()
            brandLogo = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(brandName)
            parcel.writeString(brandLogo)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<BrandTagData> {
            override fun createFromParcel(parcel: Parcel): BrandTagData {
                return BrandTagData(parcel)
            }

            override fun newArray(size: Int): Array<BrandTagData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
