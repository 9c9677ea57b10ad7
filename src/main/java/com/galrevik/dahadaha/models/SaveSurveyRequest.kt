/*
 * Builds the body sent to save survey answers: user, survey and transaction IDs, plus one entry
 * for each answered question carrying its rating.
 */
package com.galrevik.dahadaha.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi data generate for save survey request.
 */
@JsonClass(generateAdapter = true)
class SaveSurveyRequest {

    /**
     * Each answer names its question and question type, and brandID ties the rating to one brand;
     * these keys match fields of the same names in SurveyData.
     */
    class SaveSurveyQuestion {
        @Json(name = "QuestionID") var questionID: Int? = null
        @Json(name = "QuestionTypeID") var questionTypeID: Int? = null
        @Json(name = "BrandID") var brandID: Int? = null
        @Json(name = "Rating") var rating: Int? = null
    }

    @Json(name = "CDSUUID") var cdsuuid: String? = null
    @Json(name = "SurveyID") var surveyID: Int? = null
    @Json(name = "TransactionID") var transactionID: Int? = null
    @Json(name = "Questions") var questions: List<SaveSurveyQuestion>? = null
}
