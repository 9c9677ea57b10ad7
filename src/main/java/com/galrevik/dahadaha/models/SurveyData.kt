/*
 * Holds the survey that Moshi decodes for display: header texts and a list of questions. Each
 * question has a rating count, a type ID and the brands to rate, and each brand has an image and a
 * color.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for survey data.
 */
@JsonClass(generateAdapter = true)
class SurveyData {

    class SurveyQuestionData {

        class SurveyBrandData {

            @Json(name = "BrandID") var brandID: Int? = null
            @Json(name = "ImgUrl") var imgUrl: String? = null
            @Json(name = "Color") var color: String? = null
        }

        /**
         * QuestionID and QuestionTypeID match fields of the same names in
         * SaveSurveyRequest.SaveSurveyQuestion, where answers are sent back.
         */
        @Json(name = "QuestionID") var questionID: Int? = null
        @Json(name = "Question") var question: String? = null
        @Json(name = "RatingNumber") var ratingNumber: Int? = null
        @Json(name = "QuestionTypeID") var questionTypeID: Int? = null
        @Json(name = "Brands") var brands: List<SurveyBrandData>? = null
    }

    /**
     * Any of these texts or the question list stays null when the JSON leaves it out.
     */
    @Json(name = "Header") var header: String? = null
    @Json(name = "Description") var description: String? = null
    @Json(name = "QuestionHeader") var questionHeader: String? = null
    @Json(name = "Questions") var questions: List<SurveyQuestionData>? = null
}
