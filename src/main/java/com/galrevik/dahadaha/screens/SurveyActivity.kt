/*
 * Shows one survey whose ID arrives as a JSON SaveSurveyRequest in the intent, loads that survey
 * from the server and builds a brand-picking question and a star-rating question from it. onCreate
 * hides every question view, parses the intent extra, then shows only the question types the
 * response contains and stores them in the activity fields. Brand taps and rating changes both
 * call updateSubmitButton, which reads those same fields. submitButtonIsTapped writes the answers
 * into the parsed request, posts it, and then shows a success popup or an error popup.
 */
package com.galrevik.dahadaha.screens

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import app.util.CommonHelpers.createPopupWithIcon
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.SaveSurveyRequest
import com.galrevik.dahadaha.models.SurveyData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.NavbarView
import com.galrevik.dahadaha.views.SurveyBrandView
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class SurveyActivity : BaseActivity() {

    /**
     * Parsed from the intent in onCreate, which closes the activity when parsing yields null.
     * Submit fills in its questions and cdsuuid and sends it back to the server.
     */
    var saveRequest: SaveSurveyRequest? = null
    /**
     * Set only when a question with type ID 1 arrives. While it stays null, the brand check in
     * updateSubmitButton is skipped and no brand answer is sent.
     */
    var brandQuestionData: SurveyData.SurveyQuestionData? = null
    /**
     * Set only for type ID 2. While it stays null, the star count never blocks submit and no
     * rating answer is sent.
     */
    var ratingQuestionData: SurveyData.SurveyQuestionData? = null
    /**
     * Holds the brand from the tag of the last tapped SurveyBrandView.
     */
    var selectedBrand: SurveyData.SurveyQuestionData.SurveyBrandData? = null

    /**
     * Enables submit only when each loaded question has an answer. A question that was not loaded
     * places no condition on the button.
     */
    fun updateSubmitButton() {
        var valid = true
        brandQuestionData?.run {
            if (selectedBrand?.brandID ?: -1 < 0) {
                valid = false
            }
        }
        // The RatingBar uses a step of 1, so toInt loses no fraction. Zero stars keeps the button
        // disabled whenever a rating question exists.
        if (ratingQuestionData != null && findViewById<RatingBar>(R.id.winQr_ratingView).rating.toInt() < 1) {
            valid = false
        }

        findViewById<Button>(R.id.survey_submitButton).isEnabled = valid
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_survey)
        findViewById<NavbarView>(R.id.survey_navBar)?.type = NavbarView.Type.Back

        // Everything stays hidden until the server response shows which questions exist. Submit
        // starts disabled.
        findViewById<NestedScrollView>(R.id.survey_scrollView).visibility = View.GONE

        findViewById<TextView>(R.id.winQr_brandQuestion).visibility = View.GONE
        findViewById<HorizontalScrollView>(R.id.winQr_brandsScroll).visibility = View.GONE

        findViewById<TextView>(R.id.winQr_ratingQuestion).visibility = View.GONE
        findViewById<RatingBar>(R.id.winQr_ratingView).visibility = View.GONE

        findViewById<Button>(R.id.survey_submitButton).isEnabled = false

        val jsonData = intent.getStringExtra("SurveyRequestData")
        // A missing or unparsable extra closes the screen at once, so no survey fetch is started.
        if (jsonData == null) {
            finish()
            return
        }

        saveRequest = App.currentApp.moshi.adapter(SaveSurveyRequest::class.java).fromJson(jsonData)
        if (saveRequest == null) {
            finish()
            return
        }

        // The fetch runs only when the parsed request carries a non-null surveyID.
        saveRequest?.surveyID?.let {
            ApiClient.shared.getSurvey(it).enqueue(object : ApiCallback<List<SurveyData>>() {
                override fun onResult(response: Response<List<SurveyData>>?) {
                    // The loading animation is hidden in every path: result, error message and
                    // failure.
                    findViewById<LoadingAnimation>(R.id.survey_progressBar).visibility = View.GONE

                    // Only the first survey in the list is used. A null response, a null body or
                    // an empty list all lead to the error popup below.
                    val data = if (response != null && response.body() != null) response.body()!!.firstOrNull() else null
                    if (data != null) {
                        findViewById<TextView>(R.id.survey_headerText).text = data.header ?: ""
                        findViewById<TextView>(R.id.survey_descText).text = data.description ?: ""
                        findViewById<TextView>(R.id.survey_questionHeaderText).text = data.questionHeader ?: ""

                        findViewById<NestedScrollView>(R.id.survey_scrollView).visibility = View.VISIBLE

                        // Questions whose type ID is neither 1 nor 2 are ignored.
                        data.questions?.forEach { questionData ->
                            when (questionData.questionTypeID) {
                                1 -> run {
                                    brandQuestionData = questionData

                                    findViewById<TextView>(R.id.winQr_brandQuestion).text = questionData.question ?: ""
                                    findViewById<TextView>(R.id.winQr_brandQuestion).visibility = View.VISIBLE

                                    questionData.brands?.run {
                                        findViewById<HorizontalScrollView>(R.id.winQr_brandsScroll).visibility = View.VISIBLE

                                        // One gray 200x200 placeholder bitmap is created once and
                                        // shared by every brand view.
                                        val placeholder = Utils.colorToBitmap(R.color.gray75, 200, 200)
                                        forEach { brand ->
                                            val brandView = SurveyBrandView(this@SurveyActivity)
                                            brandView.imgPlaceHolder = placeholder
                                            brandView.imageUrl = brand.imgUrl
                                            // The tag carries the brand data, so the click handler
                                            // and the selection loop can get it back from any
                                            // view.
                                            brandView.tag = brand
                                            brandView.setOnClickListener {
                                                selectedBrand = it.tag as? SurveyData.SurveyQuestionData.SurveyBrandData

                                                // Update selection
                                                findViewById<LinearLayout>(R.id.winQr_brandsLinearLayout).children.forEach {
                                                    // Selection compares brandIDs rather than views. For
                                                    // example, tapping the brand with ID 7 marks every
                                                    // child whose tagged brand has ID 7 as selected and
                                                    // clears all the others.
                                                    it.isSelected = selectedBrand != null && selectedBrand?.brandID == (it.tag as? SurveyData.SurveyQuestionData.SurveyBrandData)?.brandID
                                                }

                                                updateSubmitButton()
                                            }

                                            findViewById<LinearLayout>(R.id.winQr_brandsLinearLayout).addView(brandView)
                                        }
                                    }
                                }

                                2 -> run {
                                    ratingQuestionData = questionData

                                    findViewById<TextView>(R.id.winQr_ratingQuestion).text = questionData.question ?: ""
                                    findViewById<TextView>(R.id.winQr_ratingQuestion).visibility = View.VISIBLE

                                    findViewById<RatingBar>(R.id.winQr_ratingView).visibility = View.VISIBLE
                                    // The star count comes from ratingNumber and falls back to 1
                                    // when it is null.
                                    findViewById<RatingBar>(R.id.winQr_ratingView).numStars = questionData.ratingNumber ?: 1
                                    findViewById<RatingBar>(R.id.winQr_ratingView).stepSize = 1f
                                    // Every rating change re-runs the submit check, so clearing
                                    // the stars disables the button again.
                                    findViewById<RatingBar>(R.id.winQr_ratingView).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
                                        updateSubmitButton()
                                    }
                                }
                            }
                        }
                    } else {
                        // The popup has a single button, and going back closes the screen because
                        // there is no survey to show.
                        createPopupWithIcon(R.drawable.popup_icon_error).run {
                            title = this@SurveyActivity.getString(R.string.error_title_general)
                            message = this@SurveyActivity.getString(R.string.error_message_server)
                            primaryButton = this@SurveyActivity.getString(R.string.go_back)
                            secondaryButton = ""
                            primaryButtonListener = { finish() }
                            show(supportFragmentManager, "Error")
                        }
                    }
                }

                // Hides the loading animation, then leaves the message to ApiCallback's default
                // handling.
                override fun showErrorMessageFor(response: Response<List<SurveyData>>) {
                    findViewById<LoadingAnimation>(R.id.survey_progressBar).visibility = View.GONE
                    super.showErrorMessageFor(response)
                }

                // Hides the loading animation, then leaves network failures to ApiCallback's
                // default handling.
                override fun onFailure(call: Call<List<SurveyData>>, t: Throwable) {
                    findViewById<LoadingAnimation>(R.id.survey_progressBar).visibility = View.GONE

                    super.onFailure(call, t)
                }
            })
        }


    }

    /**
     * Shows the spinner and blocks interaction. Each callback of the save call hides the spinner
     * and unblocks interaction again.
     */
    fun submitButtonIsTapped(view: View) {
        findViewById<ProgressBar>(R.id.survey_submitLoading).visibility = View.VISIBLE
        disableInteraction()

        // The answer list is rebuilt on every tap, so a retry sends only the current answers.
        val questions = ArrayList<SaveSurveyRequest.SaveSurveyQuestion>()

        val ratingView = findViewById<RatingBar>(R.id.winQr_ratingView)
        val stars = ratingView.rating.toInt()
        // Adds a rating answer only for a positive star count. For example, 4 stars sends rating =
        // 4 with the question's ID and type ID.
        ratingQuestionData?.run {
            if (stars > 0) {
                questions.add(SaveSurveyRequest.SaveSurveyQuestion().apply {
                    questionID = ratingQuestionData!!.questionID
                    questionTypeID = ratingQuestionData!!.questionTypeID
                    rating = stars
                })
            }
        }

        // Adds a brand answer only if both the question and a selection exist. It carries the
        // selected brandID.
        if (brandQuestionData != null && selectedBrand != null) {
            questions.add(SaveSurveyRequest.SaveSurveyQuestion().apply {
                questionID = brandQuestionData!!.questionID
                questionTypeID = brandQuestionData!!.questionTypeID

                brandID = selectedBrand!!.brandID
            })
        }

        // Replaces any questions the request held before, including those parsed from the intent.
        saveRequest!!.questions = questions.toList()
        saveRequest!!.cdsuuid = App.currentApp.webViewCDSUUID

        ApiClient.shared.saveSurvey(saveRequest!!).enqueue(object : ApiCallback<ResponseBody>() {
            override fun onResult(response: Response<ResponseBody>?) {
                findViewById<ProgressBar>(R.id.survey_submitLoading).visibility = View.GONE
                enableInteraction()
                // A null response only restores the UI and shows nothing.
                response ?: return

                // This callback shows a popup only for a successful response.
                if (response.isSuccessful == true) {
                    createPopupWithIcon(R.drawable.popup_icon_greenok).run {
                        title = this@SurveyActivity.getString(R.string.survey_save_title)
                        message = this@SurveyActivity.getString(R.string.survey_save_message)
                        primaryButton = this@SurveyActivity.getString(R.string.go_back_home)
                        // Before closing, sets App.RESULT_CODE_FINISH_MODE as the activity result,
                        // so the launching screen receives it.
                        primaryButtonListener = {
                            setResult(App.RESULT_CODE_FINISH_MODE)
                            finish()
                        }
                        secondaryButton = ""
                        show(supportFragmentManager, "SaveSurvey")
                    }
                }
            }

            override fun showErrorMessageFor(response: Response<ResponseBody>) {
                findViewById<ProgressBar>(R.id.survey_submitLoading).visibility = View.GONE
                enableInteraction()

                // No primary listener is set here. "Try again" gets only the Popup's default
                // behaviour, while the secondary button sets the finish result and closes the
                // screen.
                Popup().run {
                    iconId = R.drawable.popup_icon_error
                    title = this@SurveyActivity.getString(R.string.error_title_general)
                    message = this@SurveyActivity.getString(R.string.error_message_server)

                    primaryButton = this@SurveyActivity.getString(R.string.try_again)
                    secondaryButton = this@SurveyActivity.getString(R.string.go_back_home)
                    secondaryButtonListener = {
                        setResult(App.RESULT_CODE_FINISH_MODE)
                        finish()
                    }

                    show(supportFragmentManager, "SaveSurveyError")
                }
            }

            // Restores the spinner and interaction before the base class handles the network
            // failure.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                findViewById<ProgressBar>(R.id.survey_submitLoading).visibility = View.GONE
                enableInteraction()

                super.onFailure(call, t)
            }
        })
    }
}
