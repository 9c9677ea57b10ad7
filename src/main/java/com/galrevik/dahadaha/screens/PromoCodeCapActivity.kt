/*
 * Runs the cap-code entry screen for a promotion that needs two cap codes. It first gets the
 * promotion, either from the intent JSON or by ID from the API. It then asks the server how many
 * caps the consumer has already collected and draws one of two progress states. Submitting a code
 * runs a check request, then an optional age-consent popup or MSISDN popup, then a burn request.
 * The burn result leads to a win screen, a QR screen or a cap popup. The collected count in
 * capAmount drives the layout, the choice of burn result and the final route, and it stays at its
 * initial 0 until the count request returns.
 */
package com.galrevik.dahadaha.screens

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.appsflyer.AppsFlyerLib
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.models.BurnCodeRequest
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.models.CheckCapCollectionAmountResponse
import com.galrevik.dahadaha.models.CheckCodeRequest
import com.galrevik.dahadaha.models.CheckCodeResponse
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.popups.PopupCap
import com.galrevik.dahadaha.popups.PopupMsisdn
import com.galrevik.dahadaha.popups.PopupWinDrawing
import com.galrevik.dahadaha.views.NavbarView
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import com.squareup.moshi.Types

import retrofit2.Call
import retrofit2.Response

class PromoCodeCapActivity : BaseActivity() {
    /**
     * Collected-cap count reported by the server. It starts at 0 and is set when the count request
     * answers, becoming 1 when the reply carries no amount. The values 0 and 1 choose different
     * layouts, different preferences between burn result lists, and different destinations.
     */
    private var capAmount: Int? = 0
    /**
     * Handed to the win screens. A missing or empty extra becomes "PromoCodeScreen" in onCreate.
     */
    private var comingScreen = ""
    private var promotionID: Int? = null
    private var promotion: PromotionData? = null
    /**
     * Code text captured at submit time and handed to the MSISDN and drawing popups.
     */
    private var enteredPincode: String? = null
    /**
     * Read from the "isCommentWin" extra and forwarded only to the MSISDN popup opened after age
     * consent.
     */
    private var commentWin: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_code_cap)
        findViewById<NavbarView>(R.id.enterCode_cap_navBar)?.let {
            it.type = NavbarView.Type.Home
        }

        // The watcher resizes the text and gates the submit button. The filters below uppercase
        // every typed character and stop input at 10 characters. Together with the 8-character
        // minimum in afterTextChanged, only codes of 8 to 10 characters can be submitted.
        findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).addTextChangedListener(TextChangeListener())
        findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).filters = arrayOf<InputFilter>(InputFilter.AllCaps(), InputFilter.LengthFilter(10))

        // Gson returns null for a missing extra, which sends onCreate down the fetch-by-ID branch
        // below.
        this.promotion = Gson().fromJson(
            intent.getStringExtra("promotionData"),
            PromotionData::class.java)
        // getIntExtra yields 0 when the extra is missing, so this holds a non-null Int either way.
        this.promotionID = intent.getIntExtra("promotionID", 0)
        comingScreen = intent.getStringExtra("comingScreen") ?: ""
        commentWin = intent.getBooleanExtra("isCommentWin", false)
        if (comingScreen.isEmpty()) {
            comingScreen = "PromoCodeScreen"
        }

        firebaseAnalytics.logEvent("screen_view", Bundle().apply {
            putString("screen_name", "code")
            putString("screen_class", "code_submit")
        })

        // The count request needs the promotion's configurationID, so it is issued only once a
        // promotion object exists. That object comes from the intent or from the first element of
        // the getPromotion reply. An empty reply list or a failed call shows the generic error
        // popup instead.
        if (promotion == null) {
            if (promotionID != null) {
                ApiClient.shared.getPromotion(promotionID!!)
                    .enqueue(object : ApiCallback<List<PromotionData>>() {
                        override fun onResult(response: Response<List<PromotionData>>?) {
                            val promotion = response?.body()?.firstOrNull()
                            if (promotion != null) {
                                this@PromoCodeCapActivity.promotion = response?.body()?.firstOrNull()
                                loadCapCollectionAmount()
                            } else {
                                showErrorPopup()
                            }
                        }

                        // The base handler runs first, then the error popup is shown.
                        override fun onFailure(call: Call<List<PromotionData>>, t: Throwable) {
                            super.onFailure(call, t)
                            showErrorPopup()
                        }
                    })
            } else {
                showErrorPopup()
            }
        } else {
            loadCapCollectionAmount()
        }
    }

    /**
     * Requests the consumer's collected cap count. Empty strings are sent when there is no
     * consumer or no configurationID. Only onResult is overridden here, so layout drawing happens
     * only from that callback.
     */
    private fun loadCapCollectionAmount() {
        ApiClient.shared.checkCapCollectionAmount(App.currentApp.currentConsumer?.cdsuuid ?: "", promotion?.configurationID ?: "")
            .enqueue(object : ApiCallback<CheckCapCollectionAmountResponse>() {
                override fun onResult(response: Response<CheckCapCollectionAmountResponse>?) {
                    // A null response or missing amount falls back to 1. For example, a bodyless
                    // reply gives capAmount 1 and the one-cap-collected layout.
                    capAmount = response?.body()?.amount ?: 1
                    initLayout(if (response != null) response.body()?.amount ?: 1 else 1)
                }
            })
    }

    /**
     * Shows the tick row and paints the two caps. Amount 0 marks the first cap red and empty with
     * its label visible, and gives the second cap a white look with black text. Any other amount,
     * for example 1 or 2, marks the first cap green and done, hides its label, and shows the
     * second cap red with visible white text.
     */
    private fun initLayout(amount: Int) {
        findViewById<LinearLayoutCompat>(R.id.promo_code_cap_tick_layout).visibility = View.VISIBLE
        when (amount) {
            0 -> {
                findViewById<AppCompatTextView>(R.id.promo_code_cap_title_text).run {
                    text = "Hediyeni kazanmak için ilk kapak kodunu gir."
                }
                findViewById<AppCompatImageView>(R.id.cap_view_first).run {
                    background = ContextCompat.getDrawable(this@PromoCodeCapActivity, R.drawable.ic_cap_red_empty)
                }
                findViewById<AppCompatTextView>(R.id.cap_view_second_text).run {
                    setTextColor(ContextCompat.getColor(this@PromoCodeCapActivity, R.color.black))
                }
                findViewById<AppCompatImageView>(R.id.cap_view_second).run {
                    background = ContextCompat.getDrawable(this@PromoCodeCapActivity, R.drawable.ic_cap_white_empty)
                }
                findViewById<AppCompatTextView>(R.id.cap_view_first_text).run {
                    visibility = View.VISIBLE
                }
            }
            else -> {
                findViewById<AppCompatTextView>(R.id.promo_code_cap_title_text).run {
                    text = "1 kapak kodu daha girersen, bu iş tamam!"
                }
                findViewById<AppCompatImageView>(R.id.cap_view_first).run {
                    background = ContextCompat.getDrawable(this@PromoCodeCapActivity, R.drawable.ic_cap_green_done)
                }
                findViewById<AppCompatImageView>(R.id.cap_view_second).run {
                    background = ContextCompat.getDrawable(this@PromoCodeCapActivity, R.drawable.ic_cap_red_empty)
                }
                findViewById<AppCompatTextView>(R.id.cap_view_second_text).run {
                    setTextColor(ContextCompat.getColor(this@PromoCodeCapActivity, R.color.white))
                    visibility = View.VISIBLE
                }
                findViewById<AppCompatTextView>(R.id.cap_view_first_text).run {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Acts only after each edit. A non-empty field gets letter spacing 0.5 and text size 20, and
     * an empty field returns to 0 and 16. Submit is enabled from 8 characters on, so 7 characters
     * leave it disabled.
     */
    inner class TextChangeListener : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val currentValueLength = s?.length ?: 0
            findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).letterSpacing =
                if (currentValueLength > 0) 0.5f else 0f
            findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).textSize =
                if (currentValueLength > 0) 20f else 16f
            findViewById<AppCompatButton>(R.id.enterCode_cap_submitButton).isEnabled = currentValueLength >= 8
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Hides the keyboard and clears focus before anything else, whether or not a user is logged
     * in. The login check runs before the loader is shown, so a logged-out user gets the login
     * popup with input still enabled.
     */
    fun capSubmitButtonIsTapped(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).windowToken, 0)
        findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).clearFocus()
        enteredPincode = findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).text.toString()

        if (App.currentApp.currentConsumer == null) {
            Popup.showNeedLoginPopup()
            return
        }

        // The loader and disabled input remain until one of the three callbacks below restores
        // them.
        findViewById<ProgressBar>(R.id.enterCode_cap_submitLoading).visibility = View.VISIBLE
        disableInteraction()
        // Both marketing events fire on every submit by a logged-in user, before the server has
        // judged the code.
        AppEventsLogger.newLogger(this).logEvent("code_submit", Bundle())
        AppsFlyerLib.getInstance().logEvent(this, "af_level_achieved", HashMap())
        val checkCodeRequest = CheckCodeRequest()
        checkCodeRequest.cdsuuid = App.currentApp.currentConsumer?.cdsuuid
        checkCodeRequest.pincode = findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).text.toString()
        // The check result decides the path. A first list element means the code passed.
        // consentRequired puts an age popup in front. otpRequired diverts to the MSISDN popup.
        // Otherwise the code is burned at once.
        ApiClient.shared.checkCode(checkCodeRequest).enqueue(object : ApiCallback<List<CheckCodeResponse>>() {
            override fun onResult(response: Response<List<CheckCodeResponse>>?) {
                findViewById<ProgressBar>(R.id.enterCode_cap_submitLoading).visibility = View.GONE
                    enableInteraction()
                    // The loader is already hidden and input re-enabled, so a null response leaves
                    // the screen usable without any message.
                    val response = response ?: return

                    val data = response.body()?.firstOrNull()

                    if (data != null) {
                        // The popup is marked non-cancelable below. Only its primary confirm
                        // button logs the age verification event and continues to the MSISDN popup
                        // or the burn.
                        if (data.consentRequired) {
                            val popup = Popup()
                            popup.iconId = R.drawable.popup_icon_info
                            popup.title = ""
                            popup.message = HtmlCompat.fromHtml(getString(R.string.age_consent_message), HtmlCompat.FROM_HTML_MODE_LEGACY)
                            popup.primaryButton = getString(R.string.i_confirm)
                            popup.primaryButtonListener = {
                                firebaseAnalytics.logEvent("age_verification", Bundle().apply {
                                    putString("is_adult", "true")
                                })
                                if (data.otpRequired == true) {
                                    // Copies the check result and screen state into the MSISDN
                                    // popup. promotionID falls back to 0, and promotionTypeID
                                    // falls back to -1 when no promotion was loaded.
                                    val popupMsisdn = PopupMsisdn()
                                    popupMsisdn.configurationID = data.configurationID
                                    popupMsisdn.flowLabel = data.flowLabel
                                    popupMsisdn.promotionID = data.promotionID?.toInt() ?: 0
                                    popupMsisdn.promotionIsDrawing = data.isDrawing
                                    popupMsisdn.checkCodeResponseData = data
                                    popupMsisdn.promotionTypeID = promotion?.promotionTypeID ?: -1
                                    popupMsisdn.promoCode = enteredPincode
                                    popupMsisdn.capAmount = capAmount
                                    popupMsisdn.isCommentWin = commentWin
                                    popupMsisdn.show(supportFragmentManager, "PopupMsisdn")
                                } else {
                                    burnCode(data)
                                }
                            }
                            popup.secondaryButton = getString(R.string.go_back)
                            popup.isCancelable = false
                            popup.analyticsScreenName = "age_verification"
                            popup.analyticsScreenClassOverride = "code_submit"
                            popup.show(supportFragmentManager, "CheckCode")
                        } else {
                            // Same hand-off as the consent branch, reached without any age
                            // question.
                            if (data.otpRequired == true) {
                                val popupMsisdn = PopupMsisdn()
                                popupMsisdn.configurationID = data.configurationID
                                popupMsisdn.flowLabel = data.flowLabel
                                popupMsisdn.promotionID = data.promotionID?.toInt() ?: 0
                                popupMsisdn.promotionIsDrawing = data.isDrawing
                                popupMsisdn.checkCodeResponseData = data
                                popupMsisdn.promotionTypeID = promotion?.promotionTypeID ?: -1
                                popupMsisdn.promoCode = enteredPincode
                                popupMsisdn.capAmount = capAmount
                                popupMsisdn.show(supportFragmentManager, "PopupMsisdn")
                            } else {
                                burnCode(data)
                            }
                        }
                    } else {
                        // A successful call with an empty body list is treated as a general error.
                        // The secondary button sets App.RESULT_CODE_FINISH_MODE as the result
                        // before finishing.
                        val popup = Popup()
                        popup.iconId = R.drawable.popup_icon_error
                        popup.title = getString(R.string.error_title_general)
                        popup.message = getString(R.string.error_message_general)
                        popup.primaryButton = getString(R.string.ok)
                        popup.secondaryButton = getString(R.string.go_back_home)
                        popup.secondaryButtonListener = {
                            setResult(App.RESULT_CODE_FINISH_MODE)
                            finish()
                        }
                        popup.analyticsScreenName = "code_entry_error"
                        popup.analyticsScreenClassOverride = "code_submit"
                        popup.show(supportFragmentManager, "Error")
                    }
            }

            // On a network failure, restores the loader and input before the base handler runs.
            override fun onFailure(call: Call<List<CheckCodeResponse>>, t: Throwable) {
                findViewById<ProgressBar>(R.id.enterCode_cap_submitLoading).visibility = View.GONE
                enableInteraction()
                super.onFailure(call, t)
            }

            // Handles an unsuccessful HTTP reply. The error body is parsed with Moshi as a list of
            // CheckCodeResponse and its first element is taken. An empty body, malformed JSON or
            // any parse exception gives null. In that case the title is empty and the message is
            // the generic server error string.
            override fun showErrorMessageFor(response: Response<List<CheckCodeResponse>>) {
                findViewById<ProgressBar>(R.id.enterCode_cap_submitLoading).visibility = View.GONE
                enableInteraction()
                // errorBody().string() consumes the OkHttp body, so it is read a single time here
                // and the text is reused.
                val errorBody = response.errorBody()?.string()
                val data: CheckCodeResponse? = errorBody?.let {
                    try {
                        (App.currentApp.moshi.adapter<List<CheckCodeResponse>>(
                            Types.newParameterizedType(
                                List::class.java, CheckCodeResponse::class.java
                            )
                        ).fromJson(it))?.firstOrNull()

                    } catch (_: Throwable) {
                        null
                    }
                }

                val header = data?.header ?: ""
                val parsedError = data?.error ?: getString(R.string.error_message_server)

                // send analytics event
                firebaseAnalytics.logEvent(
                    "code_entry_error",
                    Bundle().apply {
                        // Both values are null when the body could not be parsed, and Bundle
                        // accepts null strings.
                        putString("error_code", data?.errorCode)
                        putString("promo_id", data?.promotionID)
                    })

                val popup = Popup()
                popup.iconId = R.drawable.popup_icon_error
                popup.title = header
                popup.message = parsedError
                popup.primaryButton = getString(R.string.try_again)
                popup.secondaryButton = getString(R.string.go_back_home)
                // Finishes with App.RESULT_CODE_FINISH_MODE and then dismisses the popup itself.
                popup.secondaryButtonListener = {
                    setResult(App.RESULT_CODE_FINISH_MODE)
                    finish()
                    popup.dismiss()
                }
                popup.analyticsScreenName = "code_entry_error"
                popup.analyticsScreenClassOverride = "code_submit"
                popup.show(supportFragmentManager, "Error")
            }
        })
    }


    /**
     * Drawing promotions do not send a burn request here; they pass the code and the check result
     * to PopupWinDrawing. Other codes are burned under the loader. The request carries the check's
     * flowLabel and configurationID, the consumer's cdsuuid, and the field's current text.
     */
    private fun burnCode(codeData: CheckCodeResponse) {
        if (codeData.isDrawing == true) {
            PopupWinDrawing().also {
                it.codeData = codeData
                it.givenPincode = enteredPincode
                it.promoID = codeData.promotionID?.toInt()
                it.show(supportFragmentManager, "PopupWinDrawing")
            }
        } else {
            findViewById<ProgressBar>(R.id.enterCode_cap_submitLoading).visibility = View.VISIBLE
            disableInteraction()
            ApiClient.shared.burnCode(BurnCodeRequest().also {
                it.flowLabel = codeData.flowLabel
                it.configurationID = codeData.configurationID
                it.cdsuuid = App.currentApp.currentConsumer?.cdsuuid
                it.pincode = findViewById<AppCompatEditText>(R.id.enterCode_cap_editText).text.toString()
            }).enqueue(object : ApiCallback<List<BurnCodeResponse>>() {
                override fun onResult(response: Response<List<BurnCodeResponse>>?) {
                    findViewById<ProgressBar>(R.id.enterCode_cap_submitLoading).visibility = View.GONE
                    enableInteraction()

                    // A null response returns before content is flagged for refresh, and no result
                    // is shown.
                    val response = response ?: return

                    // Flags app content as stale for any non-null reply, even one whose body list
                    // turns out empty.
                    App.currentApp.setContentNeedRefresh()
                    val data = response.body()?.firstOrNull()
                    // An empty or missing body list stops here without navigation, leaving the
                    // user on the entry screen.
                    if (data != null) {
                        val voucherData: VoucherData?
                        val isWin: Boolean
                        // With one cap already collected a win comes first, otherwise the collection result does
                        when (capAmount) {
                            // Example: capAmount 1 with winResult [W] and collectionResult [C]
                            // picks W as a win. With winResult empty it picks C, tags it
                            // Collection and reports no win.
                            1 -> {
                                if (data.winResult?.firstOrNull() == null) {
                                    voucherData = data.collectionResult?.firstOrNull()
                                    voucherData?.dataType = VoucherData.DataType.Collection
                                    isWin = false
                                } else {
                                    voucherData = data.winResult?.firstOrNull()
                                    isWin = true
                                }

                            } else -> {
                            // Example: capAmount 0 with both lists filled picks the collection
                            // entry. Only an empty collection list falls through to the first win
                            // entry, which may itself be null.
                            if (data.collectionResult?.firstOrNull() != null) {
                                voucherData = data.collectionResult?.firstOrNull()
                                voucherData?.dataType = VoucherData.DataType.Collection
                                isWin = false
                            } else {
                                voucherData = data.winResult?.firstOrNull()
                                isWin = true
                                }
                            }
                        }
                        // A null pick becomes a default VoucherData, so handleResponseData
                        // receives an object on this path.
                        handleResponseData(voucherData ?: VoucherData(), isWin)
                    }
                }

                override fun onFailure(call: Call<List<BurnCodeResponse>>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.enterCode_cap_submitLoading).visibility = View.GONE
                    enableInteraction()
                    super.onFailure(call, t)
                }

                // Parses the error body the same way as the check request. Here an unparsable body
                // yields an empty title and an empty message rather than a fallback string.
                override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>>) {
                    findViewById<ProgressBar>(R.id.enterCode_cap_submitLoading).visibility = View.GONE
                    enableInteraction()
                    val errorBody = response.errorBody()?.string()
                    val data = (try {
                        errorBody?.let {
                            App.currentApp.moshi.adapter<List<BurnCodeResponse>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    BurnCodeResponse::class.java
                                )
                            ).fromJson(it)
                        }
                    } catch (_: Throwable) {
                        null
                    })?.firstOrNull()

                    val header = data?.header ?: ""
                    val error = data?.error ?: ""

                    val popup = Popup()
                    popup.iconId = R.drawable.popup_icon_error
                    popup.title = header
                    popup.message = error
                    popup.primaryButton = getString(R.string.try_again)
                    popup.secondaryButton = getString(R.string.go_back_home)
                    popup.secondaryButtonListener = {
                        setResult(App.RESULT_CODE_FINISH_MODE)
                        finish()
                        popup.dismiss()
                    }
                    popup.analyticsScreenName = "code_entry_error"
                    popup.analyticsScreenClassOverride = "code_submit"
                    popup.show(supportFragmentManager, "Error")
                }
            })
        }
    }

    /**
     * Logs analytics, then routes. Collection vouchers are routed by capAmount and currencyType,
     * and all other vouchers by prizeType. Every path finishes the activity except the PopupCap
     * one, which keeps the screen open behind the popup.
     */
    private fun handleResponseData(data: VoucherData, wins: Boolean) {
        enableInteraction()
        if (wins) {
            firebaseAnalytics.logEvent(
                "promo_win", Bundle().apply {
                    putString("promo_id", (data.promotionID ?: -1).toString())
                    putString("promo_name", data.promotionName ?: "")
                    putString("prize_id", data.prizeId ?: "")
                    putString("prize_type", data.prizeTypeName ?: "")
                    putString("prize_type_id", (data.prizeTypeID ?: -1).toString())
                    putString("voucher_id", data.voucher ?: "")
                }
            )
        }

        // The points event is sent only for non-win vouchers whose currencyType is 2. For example,
        // a collection voucher with currencyType 1 sends none.
        if (!wins && data.currencyType != null && data.currencyType == 2) {
            firebaseAnalytics.logEvent(
                "points_win", Bundle().apply {
                    putString("promo_type", "points")
                    putInt("points_earned", data.amount ?: -1)
                    putString("promo_id", data.promotionID.toString())
                    putString("promo_name", data.promotionName.toString())
                }
            )
        }

        // Logged for every handled result. A missing promotionID or promotionName becomes the text
        // "null" here, while the win event above uses -1 and empty strings.
        firebaseAnalytics.logEvent(
            "code_submit", Bundle().apply {
                putString("promo_id", data.promotionID.toString())
                putString("promo_name", data.promotionName.toString())
            }
        )

        // The event name follows dataType. Collection vouchers count as points_win, and everything
        // else, wins included, as prize_win.
        AppEventsLogger.newLogger(this).logEvent(
            if (data.dataType == VoucherData.DataType.Collection) "points_win" else "prize_win",
            Bundle().apply {
                putString("promo_id", (data.promotionID ?: -1).toString())
                putString("promo_name", data.promotionName ?: "")
                putString("prize_id", data.prizeId ?: "")
                putString("prize_type", data.prizeTypeName ?: "")
            }
        )

        EventHelper.sendAppsFlyerAchievementUnlockedEvent(this, data)
        EventHelper.sendAppsFlyerLevelAchieved(this, data)

        // An empty or missing description is filled from shortDescription. The voucher object is
        // changed in place before any screen receives it.
        if (data.description == null || data.description!!.isEmpty()) {
            data.description = data.shortDescription
        }

        // Collection results with currencyType 1 split on capAmount. A count of 1 opens the QR
        // screen with a null comingScreen, and a count of 0 shows PopupCap and keeps this screen
        // open. Any other currency, or a capAmount other than 0 and 1, opens the general win
        // screen. For example, capAmount 0 with currencyType 2 passes both checks by and reaches
        // the win screen.
        if (data.dataType == VoucherData.DataType.Collection) {
            if (capAmount == 1 && data.currencyType == 1) {
                App.currentApp.navigateToWinQrScreen(
                    data, packageName, null, true
                )
                finish()
                return
            }

            if (capAmount == 0 && data.currencyType == 1) {
                PopupCap().also {
                    it.voucherData = data
                    it.show(supportFragmentManager, "Error")
                }
                return
            }

            App.currentApp.navigateToWinScreen(
                data, packageName, comingScreen, true
            )
            finish()
            return
        }

        // Code and Drawing prizes share the code screen. Any other prize type opens nothing, yet
        // the activity still finishes below.
        when (data.prizeType) {
            VoucherData.PrizeType.Code, VoucherData.PrizeType.Drawing -> {
                App.currentApp.navigateToWinCodeScreen(
                    data, packageName, comingScreen, true
                )
            }
            VoucherData.PrizeType.QR -> {
                App.currentApp.navigateToWinQrScreen(
                    data, packageName, comingScreen, true
                )
            }
            VoucherData.PrizeType.Internet -> {
                App.currentApp.navigateToWinScreen(
                    data, packageName, comingScreen, true
                )
            }
            else -> {
            }
        }
        finish()
    }

    /**
     * Re-enables input before leaving, so a disabled state from a pending request is not carried
     * along.
     */
    override fun onBackPressed() {
        enableInteraction()
        super.onBackPressed()
    }

    /**
     * Runs on every return to the screen, so input disabled before a popup or another screen
     * opened is enabled again.
     */
    override fun onResume() {
        enableInteraction()
        super.onResume()
    }


    /**
     * Shown when the promotion cannot be loaded. Any exception while building or showing the popup
     * is discarded, which leaves the screen without a dialog. The secondary button finishes with
     * App.RESULT_CODE_FINISH_MODE.
     */
    private fun showErrorPopup() {
        try {
            Popup().also {
                it.iconId = R.drawable.popup_icon_error
                it.title = getString(R.string.error_title_general)
                it.message = getString(R.string.error_message_general)
                it.primaryButton = getString(R.string.try_again)
                it.secondaryButton = getString(R.string.go_back_home)
                it.secondaryButtonListener = {
                    setResult(App.RESULT_CODE_FINISH_MODE)
                    finish()
                }
                it.show(supportFragmentManager, "Error")
            }
        } catch (_: Exception) {
        }
    }
}
