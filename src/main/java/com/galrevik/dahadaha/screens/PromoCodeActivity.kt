/*
 * Lets a signed-in user type a promo code, checks it with the server and leads them through
 * redemption to a result screen. Control runs from submitButtonIsTapped to the check-code request,
 * then checkCapAmount, then an optional age-consent popup, then either PopupMsisdn for phone
 * verification or burnCode, and finally handleResponseData, which picks the screen to open. The
 * activity fields carry state between these asynchronous steps: values from the launching intent,
 * the typed code, and cap data from the server replies. Around every request the progress bar is
 * shown and interaction is disabled, and each callback path of a request undoes both.
 */
package com.galrevik.dahadaha.screens

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.text.HtmlCompat
import com.appsflyer.AFInAppEventType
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
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.popups.PopupCap
import com.galrevik.dahadaha.popups.PopupMsisdn
import com.galrevik.dahadaha.popups.PopupWinDrawing
import com.galrevik.dahadaha.views.NavbarView
import com.facebook.appevents.AppEventsLogger
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response
import java.util.HashMap

class PromoCodeActivity : BaseActivity() {

    /**
     * The code as typed at submit time. It is handed to PopupMsisdn and PopupWinDrawing; the check
     * and burn requests read the edit text again instead.
     */
    private var enteredPincode: String? = null
    /**
     * Comes from the intent extras in onCreate. Bundle.getInt gives 0 when the key is missing and
     * the whole chain gives null when there are no extras, so the -1 default here is always
     * overwritten; later `?: -1` only covers the null case.
     */
    private var promotionTypeId: Int? = -1
    /**
     * Copied from the first check-code result and read in handleResponseData, where true switches
     * routing to the cap branch (QR screen or PopupCap).
     */
    var capCollection = false
    /**
     * Server cap amount, set to 0 when the reply or its amount is null, so after the cap callback
     * it is never null. 0 means PopupCap in the cap branch; any other value means the QR screen.
     */
    var capAmount: Int? = 0
    /**
     * Passed on to PopupMsisdn and to every navigateTo call so later screens know where the flow
     * began.
     */
    var callingScreen: String = ""
    /**
     * Read from the "isCommentWin" extra. It is passed only to the PopupMsisdn that opens after
     * age consent.
     */
    var commentWin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_promo_code)

        // The safe call tolerates a layout without the navbar. When present, the navbar is given
        // the close style.
        findViewById<NavbarView?>(R.id.enterCode_navBar)?.type = NavbarView.Type.Close
        (findViewById<AppCompatEditText>(R.id.enterCode_editText)).addTextChangedListener(TextChangeListener())
        // AllCaps turns input to upper case and LengthFilter stops it at 10 characters, so a
        // submittable code is 8 to 10 characters long.
        findViewById<AppCompatEditText>(R.id.enterCode_editText).filters =
                arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(10))
        this.promotionTypeId = this.intent?.extras?.getInt("promotionTypeId")
        this.callingScreen = this.intent?.getStringExtra("callingScreen")?.let {
            this.intent?.getStringExtra("callingScreen")!!
        } ?: run {
            ""
        }
        commentWin = intent.getBooleanExtra("isCommentWin", false)
        if (callingScreen.isEmpty()) this.callingScreen = "PromoCodeScreen"
        // Logs the screen view under fixed analytics names rather than the activity class.
        firebaseAnalytics.logEvent(
                "screen_view",
                Bundle().apply {
                    putString("screen_name", "code")
                    putString("screen_class", "code_submit")
                }
        )
    }


    override fun onBackPressed() {
        // Back is ignored while a request is in flight, so the activity cannot close under a
        // pending callback that touches its views.
        if (isInteractionEnable) {
            super.onBackPressed()
        }
    }

    /**
     * Takes a View so it fits a click-handler signature; the view itself is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun submitButtonIsTapped(view: View) {
        // Hides the keyboard and drops focus first, so the spinner and any popup are not covered
        // by the soft input.
        with(getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager) {
            hideSoftInputFromWindow((findViewById<AppCompatEditText>(R.id.enterCode_editText)).windowToken, 0)
            findViewById<AppCompatEditText>(R.id.enterCode_editText).clearFocus()
        }

        this.enteredPincode = (findViewById<AppCompatEditText>(R.id.enterCode_editText)).text.toString()

        // Without a consumer, only the login popup is shown; no request is made and the spinner
        // never appears.
        if (App.currentApp.currentConsumer == null) {
            Popup.showNeedLoginPopup()
            return
        }

        (findViewById<ProgressBar>(R.id.enterCode_submitLoading)).visibility = View.VISIBLE
        // Every path of the check-code callback below calls enableInteraction again: result,
        // failure and error message.
        disableInteraction()

        val eventsLogger = AppEventsLogger.newLogger(this@PromoCodeActivity)
        eventsLogger.logEvent("code_submit", Bundle())

        val eventValues = HashMap<String, Any>()
        // user_ID is added only when a web-view id exists; otherwise the AppsFlyer event is sent
        // with an empty map.
        App.currentApp.webViewCDSUUID?.let {
            eventValues["user_ID"] = it
        }
        AppsFlyerLib.getInstance().logEvent(this, AFInAppEventType.LEVEL_ACHIEVED, eventValues)

        ApiClient.shared
                .checkCode(
                        CheckCodeRequest().also {
                            it.cdsuuid = App.currentApp.currentConsumer?.cdsuuid
                            it.pincode = (findViewById<AppCompatEditText>(R.id.enterCode_editText)).text.toString()
                        }
                )
                .enqueue(object : ApiCallback<List<CheckCodeResponse>>() {
                    // The spinner is hidden and interaction restored before anything else, so any
                    // popup or next step starts from an idle screen. A null response ends the flow
                    // with no message.
                    override fun onResult(response: retrofit2.Response<List<CheckCodeResponse>>?) {
                        (findViewById<ProgressBar>(R.id.enterCode_submitLoading)).visibility = View.GONE
                        enableInteraction()
                        if (response == null) return
                        // The `.let` is not null-safe on purpose. With a first element, the block
                        // calls checkCapAmount and ends with an assignment whose value is Unit, so
                        // the `?: run` is skipped. A null or empty body, for example [], makes the
                        // block return null and the generic error popup is shown instead.
                        response.body()?.firstOrNull().let {
                            if (it != null) {
                                checkCapAmount(it)
                                // checkCapAmount only enqueues its request, and this flag is read
                                // later by its callback and by handleResponseData.
                                capCollection = it.isCapCollection ?: false
                            } else {
                                return@let null
                            }
                        } ?: run {
                            val genericErrorPopup =
                                    Popup().also { it.iconId = R.drawable.popup_icon_error }

                            genericErrorPopup.title = getString(R.string.error_title_general)
                            genericErrorPopup.message = getString(R.string.error_message_general)
                            genericErrorPopup.primaryButton = getString(R.string.ok)
                            genericErrorPopup.secondaryButton = getString(R.string.go_back_home)
                            // The "go back home" button sets RESULT_CODE_FINISH_MODE before
                            // finishing, so the caller can tell the user left the flow on purpose.
                            genericErrorPopup.secondaryButtonListener = {
                                setResult(App.RESULT_CODE_FINISH_MODE)
                                finish()
                            }
                            genericErrorPopup.analyticsScreenName = "code_entry_error"
                            genericErrorPopup.analyticsScreenClassOverride = "code_submit"
                            genericErrorPopup.show(supportFragmentManager, "Error")
                        }
                    }

                    // Restores the UI before handing the failure to the base callback's own
                    // handling.
                    override fun onFailure(call: Call<List<CheckCodeResponse>>, t: Throwable) {
                        (findViewById<ProgressBar>(R.id.enterCode_submitLoading)).visibility = View.GONE
                        enableInteraction()
                        super.onFailure(call, t)
                    }

                    // Server-side rejections come back as an error body shaped like the success
                    // list. It is parsed here to get a title, message, error code and promo id.
                    override fun showErrorMessageFor(response: retrofit2.Response<List<CheckCodeResponse>>) {
                        (findViewById<ProgressBar>(R.id.enterCode_submitLoading)).visibility = View.GONE
                        enableInteraction()
                        // errorBody().string() consumes the body, so it is read once into
                        // errorString and reused.
                        val errorString = response.errorBody()?.string()

                        // runCatching turns any parse exception into null, for example from a
                        // malformed or empty body. The popup then has an empty title and the
                        // generic server message.
                        val responseObject = runCatching {
                            // MutableList::class.java is java.util.List at runtime, so this builds
                            // the type List<CheckCodeResponse> for the Moshi adapter.
                            val type = Types.newParameterizedType(
                                    MutableList::class.java,
                                    CheckCodeResponse::class.java
                            )
                            val adapter = App.currentApp.moshi.adapter<List<CheckCodeResponse>>(type)

                            adapter.fromJson(errorString ?: run { "" })
                        }.getOrDefault(null)

                        val responseError = responseObject?.firstOrNull()
                        val title = responseError?.header ?: ""
                        val bundle = Bundle()

                        // Null values are allowed in a Bundle, so the analytics event is sent even
                        // when the body could not be parsed.
                        bundle.putString("error_code", responseError?.errorCode)
                        bundle.putString("promo_id", responseError?.promotionID)
                        firebaseAnalytics.logEvent("code_entry_error", bundle)

                        (responseError?.error ?: getString(R.string.error_message_server)).let {
                            Popup().apply {
                                this.iconId = R.drawable.popup_icon_error
                                this.title = title
                                this.message = it
                                this.primaryButton = this@PromoCodeActivity.getString(R.string.try_again)
                                this.secondaryButton = this@PromoCodeActivity.getString(R.string.go_back_home)
                                // Finishing with RESULT_CODE_FINISH_MODE matches the generic error
                                // popup. The dismiss call also closes this popup.
                                this.secondaryButtonListener = {
                                    setResult(App.RESULT_CODE_FINISH_MODE)
                                    finish()
                                    dismiss()
                                }
                                this.analyticsScreenName = "code_entry_error"
                                this.analyticsScreenClassOverride = "code_submit"
                                this.show(supportFragmentManager, "Error")
                            }
                        }
                    }
                })
    }

    /**
     * Asks the server for the cap amount for this consumer and configuration, sending empty
     * strings in place of null ids. Its callback then chooses the next step: age consent first if
     * required, then phone verification if otpRequired is true, otherwise redemption through
     * burnCode.
     */
    private fun checkCapAmount(checkCodeResponse: CheckCodeResponse) {
        ApiClient.shared
                .checkCapCollectionAmount(
                        App.currentApp.currentConsumer?.cdsuuid ?: "",
                        checkCodeResponse.configurationID ?: ""
                )
                .enqueue(object : ApiCallback<CheckCapCollectionAmountResponse>() {
                    override fun onResult(response: Response<CheckCapCollectionAmountResponse>?) {
                        // Stored before any branch, so every later popup and handleResponseData
                        // see the cap amount from this reply.
                        capAmount = response?.body()?.amount ?: 0
                        // With consent required, nothing else happens until the user confirms.
                        // Confirming logs age_verification and then runs the same OTP-or-burn
                        // choice as the branches below.
                        if (checkCodeResponse.consentRequired) {
                            // Age confirmation is required before the code can be redeemed
                            val consentPopup = Popup()
                            consentPopup.iconId = R.drawable.popup_icon_info
                            consentPopup.title = ""
                            consentPopup.message = HtmlCompat.fromHtml(
                                    getString(R.string.age_consent_message),
                                    HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                            consentPopup.primaryButton = getString(R.string.i_confirm)
                            // The listener reads promotionTypeId, capCollection and capAmount when
                            // the button is pressed, not when the popup is built.
                            consentPopup.primaryButtonListener = {
                                val bundle = Bundle()
                                bundle.putString("is_adult", "true")
                                firebaseAnalytics.logEvent("age_verification", bundle)
                                if (checkCodeResponse.otpRequired == true) {
                                    val msisdnPopup = PopupMsisdn()
                                    msisdnPopup.configurationID = checkCodeResponse.configurationID
                                    msisdnPopup.flowLabel = checkCodeResponse.flowLabel
                                    // A missing promotionID becomes 0 for the phone popup.
                                    msisdnPopup.promotionID = checkCodeResponse.promotionID?.toInt() ?: 0
                                    msisdnPopup.promotionIsDrawing = checkCodeResponse.isDrawing
                                    msisdnPopup.checkCodeResponseData = checkCodeResponse
                                    msisdnPopup.promotionTypeID = promotionTypeId ?: -1
                                    msisdnPopup.promoCode = enteredPincode
                                    msisdnPopup.isCapCollection = capCollection
                                    msisdnPopup.capAmount = capAmount
                                    msisdnPopup.comingScreen = callingScreen
                                    msisdnPopup.isCommentWin = commentWin
                                    msisdnPopup.show(supportFragmentManager, "PopupMsisdn")
                                } else {
                                    burnCode(checkCodeResponse)
                                }
                            }
                            // Only the primary button gets a listener here; no listener is
                            // assigned for the secondary button.
                            consentPopup.secondaryButton = getString(R.string.go_back)
                            // Not cancelable, so the popup cannot be closed by tapping outside it;
                            // the buttons are the way out.
                            consentPopup.isCancelable = false
                            consentPopup.analyticsScreenName = "age_verification"
                            consentPopup.analyticsScreenClassOverride = "code_submit"
                            consentPopup.show(supportFragmentManager, "CheckCode")
                        } else if (checkCodeResponse.otpRequired == true) {
                            val msisdnPopup = PopupMsisdn()
                            msisdnPopup.configurationID = checkCodeResponse.configurationID
                            msisdnPopup.flowLabel = checkCodeResponse.flowLabel
                            msisdnPopup.promotionID = checkCodeResponse.promotionID?.toInt() ?: 0
                            msisdnPopup.promotionIsDrawing = checkCodeResponse.isDrawing
                            msisdnPopup.checkCodeResponseData = checkCodeResponse
                            msisdnPopup.promotionTypeID = promotionTypeId ?: -1
                            msisdnPopup.promoCode = enteredPincode
                            msisdnPopup.isCapCollection = capCollection
                            msisdnPopup.capAmount = capAmount
                            msisdnPopup.comingScreen = callingScreen
                            msisdnPopup.show(supportFragmentManager, "PopupMsisdn")
                        } else {
                            burnCode(checkCodeResponse)
                        }
                    }

                    // Left empty, so a non-success cap reply shows no popup and the flow stops
                    // with the code neither verified nor redeemed.
                    override fun showErrorMessageFor(response: Response<CheckCapCollectionAmountResponse>) {
                    }
                })
    }

    /**
     * Redeems a checked code. Drawing promotions go to PopupWinDrawing with the code and promo id,
     * and no burn request is sent from here. Other promotions send the burn request and pass its
     * first win or collection result to handleResponseData.
     */
    private fun burnCode(checkCodeResponse: CheckCodeResponse) {
        if (checkCodeResponse.isDrawing == true) {
            val drawingPopup = PopupWinDrawing()
            drawingPopup.codeData = checkCodeResponse
            drawingPopup.givenPincode = enteredPincode
            drawingPopup.promoID = checkCodeResponse.promotionID?.toInt()
            drawingPopup.show(supportFragmentManager, "PopupWinDrawing")
        } else {
            (findViewById<ProgressBar>(R.id.enterCode_submitLoading)).visibility = View.VISIBLE
            disableInteraction()

            ApiClient.shared
                    .burnCode(
                            BurnCodeRequest().also {
                                it.flowLabel = checkCodeResponse.flowLabel
                                it.configurationID = checkCodeResponse.configurationID
                                it.cdsuuid = App.currentApp.currentConsumer?.cdsuuid
                                // The pincode is read from the edit text when the request is
                                // built, not taken from enteredPincode.
                                it.pincode = (findViewById<AppCompatEditText>(R.id.enterCode_editText)).text.toString()
                            }
                    )
                    .enqueue(object : ApiCallback<List<BurnCodeResponse>>() {
                        override fun onFailure(call: Call<List<BurnCodeResponse>>, t: Throwable) {
                            (findViewById<ProgressBar>(R.id.enterCode_submitLoading)).visibility = View.GONE
                            enableInteraction()
                            super.onFailure(call, t)
                        }

                        // Like the check-code callback, the UI is restored before the reply is
                        // examined.
                        override fun onResult(response: Response<List<BurnCodeResponse>>?) {
                            (findViewById<ProgressBar>(R.id.enterCode_submitLoading)).visibility = View.GONE
                            enableInteraction()
                            if (response == null) return
                            // Content is flagged for refresh before the body is inspected, so the
                            // flag is set even when the body is empty.
                            App.currentApp.setContentNeedRefresh()
                            val burnCodeResponse = response.body()?.firstOrNull() ?: return
                            val winData = burnCodeResponse.winResult?.firstOrNull()
                            val collectionData = burnCodeResponse.collectionResult?.firstOrNull()
                            // Collection results are tagged here; handleResponseData uses this tag
                            // to choose analytics names and the plain win screen.
                            collectionData?.dataType = VoucherData.DataType.Collection
                            // A win result takes precedence over a collection result. When both
                            // are absent, nothing more happens and the user stays on this screen.
                            if (winData != null) {
                                handleResponseData(winData, true)
                            } else if (collectionData != null) {
                                handleResponseData(collectionData, false)
                            }
                        }

                        // Parses the error body the same way as for check code. Here the message
                        // falls back to "" rather than the generic server text.
                        override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>>) {
                            (findViewById<ProgressBar>(R.id.enterCode_submitLoading)).visibility = View.GONE
                            enableInteraction()
                            val errorString = response.errorBody()?.string()

                            val responseObject = runCatching {
                                val type = Types.newParameterizedType(
                                        MutableList::class.java,
                                        BurnCodeResponse::class.java
                                )
                                val adapter = App.currentApp.moshi.adapter<List<BurnCodeResponse>>(type)

                                adapter.fromJson(errorString ?: "")
                            }.getOrDefault(null)

                            val responseError = responseObject?.firstOrNull()
                            val title = responseError?.header ?: ""
                            val message = responseError?.error ?: ""

                            val errorPopup = Popup()
                            errorPopup.iconId = R.drawable.popup_icon_error
                            errorPopup.title = title
                            errorPopup.message = message
                            errorPopup.primaryButton = getString(R.string.try_again)
                            errorPopup.secondaryButton = getString(R.string.go_back_home)
                            errorPopup.secondaryButtonListener = {
                                setResult(App.RESULT_CODE_FINISH_MODE)
                                finish()
                                errorPopup.dismiss()
                            }
                            errorPopup.analyticsScreenName = "code_entry_error"
                            errorPopup.analyticsScreenClassOverride = "code_submit"
                            errorPopup.show(supportFragmentManager, "Error")
                        }
                    })
        }
    }

    /**
     * Sends win analytics, fills a missing description, then routes to the right result screen.
     * The first branch is on capCollection, then on the Collection tag, then on prizeType.
     */
    private fun handleResponseData(data: VoucherData, isWin: Boolean) {
        // Also called here because burnCode is not the only caller path; it leaves the screen
        // interactive whichever route follows.
        enableInteraction()

        if (isWin) {
            firebaseAnalytics.logEvent("promo_win", Bundle().apply {
                // Missing numeric ids are sent as "-1" and missing strings as "", so every key in
                // the event has a value.
                putString("promo_id", (data.promotionID ?: -1).toString())
                putString("promo_name", data.promotionName ?: "")
                putString("prize_id", data.prizeId ?: "")
                putString("prize_type", data.prizeTypeName ?: "")
                putString("prize_type_id", (data.prizeTypeID ?: -1).toString())
                putString("voucher_id", data.voucher ?: "")
            })
        }

        // Only collection results whose currencyType equals 2 produce this event.
        if (!isWin && data.currencyType == 2) {
            firebaseAnalytics.logEvent("points_win", Bundle().apply {
                putString("promo_type", "points")
                putInt("points_earned", data.amount ?: -1)
                // toString on a null value gives the text "null", unlike the ?: fallbacks used in
                // promo_win.
                putString("promo_id", data.promotionID.toString())
                putString("promo_name", data.promotionName.toString())
            })
        }

        firebaseAnalytics.logEvent("code_submit", Bundle().apply {
            putString("promo_id", data.promotionID.toString())
            putString("promo_name", data.promotionName.toString())
        })

        val facebookBundle = Bundle()
        facebookBundle.putString("promo_id", (data.promotionID ?: -1).toString())
        facebookBundle.putString("promo_name", data.promotionName ?: "")
        facebookBundle.putString("prize_id", data.prizeId ?: "")
        facebookBundle.putString("prize_type", data.prizeTypeName ?: "")
        // A result tagged Collection is reported to Facebook as points_win; any other result is
        // reported as prize_win.
        val eventName = if (data.dataType != VoucherData.DataType.Collection) "prize_win" else "points_win"
        AppEventsLogger.newLogger(this).logEvent(eventName, facebookBundle)

        EventHelper.sendAppsFlyerLevelAchieved(this, data)
        EventHelper.sendAppsFlyerAchievementUnlockedEvent(this, data)

        // The result screens receive shortDescription when description is null or empty.
        if (data.description.isNullOrEmpty()) {
            data.description = data.shortDescription
        }

        // Cap routing overrides prize-type routing. For example, capAmount 0 shows PopupCap with
        // the voucher, while capAmount 3 opens the QR screen.
        if (capCollection) {
            if (capAmount != 0) {
                App.currentApp.navigateToWinQrScreen(data, App.currentApp.packageName, callingScreen, true)
            } else {
                val capPopup = PopupCap()
                capPopup.voucherData = data
                capPopup.show(supportFragmentManager, "Error")
            }
        } else {
            // Collection results always go to the plain win screen. Prize types map as follows:
            // Code and Drawing go to the code screen, QR to the QR screen, Internet to the win
            // screen, and any other type opens nothing.
            if (data.dataType == VoucherData.DataType.Collection) {
                App.currentApp.navigateToWinScreen(data, App.currentApp.packageName, callingScreen, true)
            } else {
                when (data.prizeType) {
                    VoucherData.PrizeType.Code, VoucherData.PrizeType.Drawing ->
                        App.currentApp.navigateToWinCodeScreen(data, App.currentApp.packageName, callingScreen, true)
                    VoucherData.PrizeType.QR ->
                        App.currentApp.navigateToWinQrScreen(data, App.currentApp.packageName, callingScreen, true)
                    VoucherData.PrizeType.Internet ->
                        App.currentApp.navigateToWinScreen(data, App.currentApp.packageName, callingScreen, true)
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Restyles the code field as the user types and gates the submit button on length.
     */
    private inner class TextChangeListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        /**
         * A non-empty field gets 0.5 letter spacing and size 20, an empty one 0 and 16. Submit is
         * enabled from 8 characters, for example "ABCD1234", and disabled at 7. Together with the
         * length filter, submit is only possible for 8 to 10 characters.
         */
        override fun afterTextChanged(s: Editable?) {
            ((s?.length ?: run { 0 }) > 0).let {
                (findViewById<AppCompatEditText>(R.id.enterCode_editText)).letterSpacing =
                        if (it) 0.5F else 0F
                (findViewById<AppCompatEditText>(R.id.enterCode_editText)).textSize =
                        if (it) 20F else 16F
                (findViewById<AppCompatButton>(R.id.enterCode_submitButton)).isEnabled =
                        (s?.length ?: run { 0 }) >= 8
            }
        }
    }
}
