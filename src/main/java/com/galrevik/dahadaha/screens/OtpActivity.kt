/*
 * Screen where the user enters a four-digit one-time code, typed or filled from an SMS obtained
 * through the SMS User Consent API, and submits it for checking. Intent extras read in onCreate
 * describe the promotion and decide what follows a successful check: the comment screen, a drawing
 * popup, or one of three requests (burnCode, directCollect, directWin). Their callbacks call back
 * into enableInteraction, showError and handleVoucherResult. Each request first shows the submit
 * spinner and disables interaction, and the callbacks undo that. handleVoucherResult logs
 * analytics and routes to the win, QR, code or cap screens.
 */
package com.galrevik.dahadaha.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import app.callbacks.CodeSubmitDelayAction
import app.callbacks.TaskCompleteLogger
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.BurnCodeRequest
import com.galrevik.dahadaha.models.CheckCodeResponse
import com.galrevik.dahadaha.models.CheckOtpRequest
import com.galrevik.dahadaha.models.DirectCollectRequest
import com.galrevik.dahadaha.models.OtpDataResponse
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.PromotionDirectWinRequest
import com.galrevik.dahadaha.models.VerifyMsisdnRequest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.popups.PopupCap
import com.galrevik.dahadaha.popups.PopupWinDrawing
import com.galrevik.dahadaha.views.NavbarView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Response

class OtpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        // Register a BroadcastReceiver to receive the SMS consent result
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Registered with SmsRetriever.SEND_PERMISSION so only senders holding that permission can
        // deliver this broadcast; it is unregistered in onDestroy.
        registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null)

        findViewById<NavbarView>(R.id.otp_navbar)?.run {
            type = NavbarView.Type.Back
        }

        // The back button runs ClosePopupAction, which calls App.currentApp.setPopupClose()
        // instead of finishing this activity here.
        findViewById<NavbarView>(R.id.otp_navbar)?.handleBackButtonClick(ClosePopupAction.instance)

        // TextChangeListener enables the submit button only when the field holds exactly four
        // characters.
        findViewById<AppCompatEditText>(R.id.otp_editText).addTextChangedListener(TextChangeListener())

        findViewById<AppCompatEditText>(R.id.otp_editText).letterSpacing = 0.5f

        // Together with TextChangeListener, this four-character cap means a longer pasted or
        // SMS-filled code is cut to four characters.
        findViewById<AppCompatEditText>(R.id.otp_editText).filters = arrayOf(InputFilter.LengthFilter(4))

        configurationId = intent.getStringExtra("configurationID")
        currencyId = intent.getStringExtra("currencyID")
        flowLabel = intent.getStringExtra("flowLabel")

        // -1 marks a missing promotion ID or type; a promotionTypeID of -1 is later treated like 1
        // and leads to a burn request.
        promotionId = intent.getIntExtra("promotionID", -1)
        promotionTypeID = intent.getIntExtra("promotionTypeID", -1)
        // Gson returns null for a null JSON string, so promoData and checkCodeResponseData stay
        // null when their extras are missing; the comment-screen path dereferences promoData with
        // !!.
        promoData = Gson().fromJson(intent.getStringExtra("promotionData"), PromotionData::class.java)
        promotionIsDrawing = intent.getBooleanExtra("promotionIsDrawing", false)
        checkCodeResponseData = Gson().fromJson(intent.getStringExtra("checkCodeResponseData"), CheckCodeResponse::class.java)
        enteredPincode = intent.getStringExtra("enteredPincode")
        // A missing cap defaults to 0, which handleVoucherResult treats as the PopupCap case for
        // currencyType 1 collection results.
        totalCapAmount = intent.getIntExtra("totalCapAmount", 0)
        callingScreen = intent.getStringExtra("callingScreen") ?: ""
        commentWin = intent?.getBooleanExtra("isCommentWin", false) ?: false

        // The ?: "" above rules out null, so an absent or empty extra both end as "OtpScreen", the
        // value passed on to the win screens.
        if (callingScreen.isNullOrEmpty()) {
            callingScreen = "OtpScreen"
        }

        // Passing null as the sender lets an SMS from any number qualify; the outcome arrives in
        // smsReceiver as an SMS_RETRIEVED broadcast.
        SmsRetriever.getClient(this).startSmsUserConsent(null).addOnCompleteListener(TaskCompleteLogger)
    }


    override fun onDestroy() {
        super.onDestroy()
        try {
            // unregisterReceiver throws when the receiver is not registered; that exception is
            // ignored.
            unregisterReceiver(smsReceiver)
        } catch (exception: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a consent result with RESULT_OK is handled, so a declined consent leaves the field
        // unchanged; data!! throws if the result carries no Intent.
        if (requestCode == SMS_CONSENT_REQUEST && resultCode == Activity.RESULT_OK) {
            // Get SMS message content
            val message = data!!.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            // Extract one-time code from the message
            val code = Utils.parseOneTimeCode(message)
            code?.let {
                // The field is cleared first so the parsed code replaces any typed digits; the
                // LengthFilter still applies to the appended text.
                findViewById<AppCompatEditText>(R.id.otp_editText).setText("")
                findViewById<AppCompatEditText>(R.id.otp_editText).append(it)
            }
        }
    }

    override fun onPause() {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden on every pause; onResume brings it back after a delay.
        imm.hideSoftInputFromWindow(findViewById<AppCompatEditText>(R.id.otp_editText).windowToken, 0)

        findViewById<AppCompatEditText>(R.id.otp_editText)?.clearFocus()
        super.onPause()
    }

    override fun onResume() {
        // Input is re-enabled on every resume, before the base class's onResume runs.
        enableInteraction()

        super.onResume()

        // Focus on EditText with small delay
        findViewById<AppCompatEditText>(R.id.otp_editText).postDelayed({
            findViewById<AppCompatEditText>(R.id.otp_editText)?.requestFocus()
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById<AppCompatEditText>(R.id.otp_editText), InputMethodManager.SHOW_FORCED)
        }, 200)
    }

    /**
     * Asks the server to send a new code for the current consumer's msisdn, or an empty string if
     * there is no consumer; ResendCallback ignores the reply, so no spinner or popup is involved.
     */
    fun resendButtonIsTapped(@Suppress("UNUSED_PARAMETER") view: View) {
        val request = VerifyMsisdnRequest().apply {
            cdsuuid = App.currentApp.webViewCDSUUID
            msisdn = App.currentApp.currentConsumer?.msisdn ?: ""
            promotionID = promotionId
        }
        ApiClient.shared.verifyMsisdn(request).enqueue(ResendCallback())
    }

    fun submitCodeButtonIsTapped(@Suppress("UNUSED_PARAMETER") view: View) {

        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<AppCompatEditText>(R.id.otp_editText).windowToken, 0)

        // Clear focus for EditText
        findViewById<AppCompatEditText>(R.id.otp_editText)?.clearFocus()

        // The spinner stays visible and input stays off until a checkOtp callback runs; each
        // callback path hides the spinner and re-enables input first.
        findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.VISIBLE
        disableInteraction()

        val request = CheckOtpRequest().apply {
            cdsuuid = App.currentApp.webViewCDSUUID
            // The pincode is whatever the field holds; the submit button is enabled only when that
            // is four characters.
            pincode = findViewById<AppCompatEditText>(R.id.otp_editText).text.toString()
            promotionID = promotionId
        }
        ApiClient.shared.checkOtp(request).enqueue(object : ApiCallback<OtpDataResponse?>() {
            override fun onFailure(call: Call<OtpDataResponse?>, t: Throwable) {
                try {
                    // On failure the call is cancelled and the generic error popup is shown.
                    call.cancel()
                    findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.GONE
                    enableInteraction()
                    showError()
                } catch (exception: Exception) {
                }
            }

            override fun onResult(response: Response<OtpDataResponse?>?) {
                try {
                    findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.GONE
                    enableInteraction()
                    if (response == null) {
                        // Something went wrong
                        return
                    }

                    // Kept in a field so its token is available to the branch below; a null body
                    // counts as a missing token.
                    otpResponse = response.body()

                    // A token is required to go on; the comment flag takes priority over the
                    // drawing flag, which takes priority over promotionTypeID.
                    if (otpResponse?.token != null) {
                        if (commentWin) {
                            // promoData!! throws if the promotionData extra was missing; the catch
                            // below swallows it, leaving the user on this screen with input
                            // enabled.
                            App.currentApp.navigateToCommentScreen(App.currentApp.packageName, promoData!!, "PromotionDetailScreen", burnSucceeded)
                        } else if (promotionIsDrawing == true) {
                            val popup = PopupWinDrawing()
                            popup.codeData = checkCodeResponseData
                            popup.otpPincode = otpResponse!!.token
                            popup.promData = promoData
                            popup.givenPincode = enteredPincode
                            // The drawing popup receives both the OTP token and the originally
                            // entered pincode; only promotionTypeID 3 marks it as a direct win.
                            popup.isDirectWin = promotionTypeID == 3
                            popup.comingScreen = callingScreen
                            popup.show(supportFragmentManager, "PopupWinDrawing")
                        } else {
                            // Example: type -1 or 1 sends burnCode, 4 sends directCollect, and 3
                            // or any other value sends directWin; the !! on the token below cannot
                            // fail because the check above already required a non-null token.
                            when(promotionTypeID) {
                                -1, 1 -> burnCode(checkCodeResponseData, otpResponse!!.token)
                                4 -> directCollect(otpResponse!!.token!!)
                                else -> directWin(otpResponse!!.token!!)
                            }
                        }
                    } else {
                        // A reply without a token shows the generic error popup.
                        showError()
                    }
                } catch (exception: Exception) {
                }
            }

            override fun showErrorMessageFor(response: Response<OtpDataResponse?>) {
                try {
                    findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.GONE
                    enableInteraction()
                    // The error body is parsed as a single OtpDataResponse, not as a list as in
                    // the burn and direct callbacks; a failed parse gives an empty header and
                    // message.
                    val errorBody = response.errorBody()?.string()
                    val errorResponse = runCatching {
                        App.currentApp.moshi.adapter(OtpDataResponse::class.java).fromJson(errorBody ?: "")
                    }.getOrNull()
                    val header = errorResponse?.header ?: ""
                    val subheader = errorResponse?.error ?: ""
                    val popup =
                        Popup().apply {
                            iconId = R.drawable.popup_icon_error
                            title = header
                            message = subheader
                            primaryButton = App.currentApp.currentActivity!!.getString(R.string.try_again)
                            // Try again only dismisses; go back home finishes the current activity
                            // with RESULT_CODE_FINISH_MODE.
                            primaryButtonListener = SubmitDismissAction(this)
                            secondaryButton = this@OtpActivity.getString(R.string.go_back_home)
                            secondaryButtonListener = GoBackHomeAction.instance
                        }
                    popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
                } catch (exception: Exception) {
                }
            }
        })
    }

    private fun burnCode(checkCodeResponse: CheckCodeResponse?, otpToken: String?) {
        // The spinner and disabled input come back on here, right after the checkOtp callback
        // cleared them; BurnCodeCallback clears them again.
        findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.VISIBLE
        disableInteraction()

        // flowLabel and configurationID come from the checkCodeResponseData extra, not from the
        // separate extras the direct requests use; a null checkCodeResponse leaves both null.
        BurnCodeRequest().apply {
            flowLabel = checkCodeResponse?.flowLabel
            configurationID = checkCodeResponse?.configurationID
            cdsuuid = App.currentApp.currentConsumer?.cdsuuid
            // The pincode sent is the enteredPincode extra, while the code typed on this screen
            // reaches the server only through the token returned by checkOtp.
            pincode = enteredPincode
            token = otpToken
        }.also {
            ApiClient.shared.burnCode(it).enqueue(BurnCodeCallback(this@OtpActivity))
        }
    }

    private fun directCollect(otpToken: String) {
        findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.VISIBLE
        disableInteraction()

        val request = DirectCollectRequest()
        // Nulls become empty strings in this request and in the direct-win one, whereas
        // BurnCodeRequest may carry nulls.
        request.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
        request.configurationID = configurationId ?: ""
        request.currencyID = currencyId ?: ""
        request.flowLabel = flowLabel ?: ""
        request.token = otpToken
        ApiClient.shared.directCollect(request).enqueue(DirectCollectCallback(this@OtpActivity))
    }

    private fun directWin(otpToken: String) {
        findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.VISIBLE
        disableInteraction()

        // Same fields as directCollect except currencyID.
        val request = PromotionDirectWinRequest()
        request.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
        request.configurationID = configurationId ?: ""
        request.flowLabel = flowLabel ?: ""
        request.token = otpToken
        ApiClient.shared.directWin(request).enqueue(DirectWinCallback(
            this@OtpActivity
        ))
    }

    /**
     * Generic error popup with fixed string resources, used wherever no server message is
     * available; try again only dismisses, and go back home finishes with RESULT_CODE_FINISH_MODE.
     */
    fun showError() {
        val popup =
            Popup().apply {
                iconId = R.drawable.popup_icon_error
                title = this@OtpActivity.getString(R.string.msisdn_error_title)
                message = this@OtpActivity.getString(R.string.msisdn_error_message)
                primaryButton = this@OtpActivity.getString(R.string.try_again)
                primaryButtonListener = { dismiss() }
                secondaryButton = this@OtpActivity.getString(R.string.go_back_home)
                secondaryButtonListener = {
                    this@OtpActivity.setResult(App.RESULT_CODE_FINISH_MODE)
                    this@OtpActivity.finish()
                }
            }
        popup.show(supportFragmentManager, "Error")
    }

    fun handleVoucherResult(data: VoucherData, directWin: Boolean? = false, isPrizeWin: Boolean? = false) {
        // isPrizeWin!! throws only if a caller passes null explicitly; the default and every
        // caller in these files give a non-null value.
        val prizeWin = isPrizeWin!!

        if (prizeWin) {
            // Prize wins log promo_win, writing missing numeric IDs as "-1" and missing texts as
            // empty strings.
            firebaseAnalytics.logEvent("promo_win", Bundle().apply { putString("promo_id", data.promotionID?.toString() ?: "-1"); putString("promo_name", data.promotionName ?: ""); putString("prize_id", data.prizeId ?: ""); putString("prize_type", data.prizeTypeName ?: ""); putString("prize_type_id", data.prizeTypeID?.toString() ?: "-1"); putString("voucher_id", data.voucher ?: "") })
        }

        // Non-prize results log points_win only for currencyType 2; here a null promotionID or
        // promotionName becomes the text "null" through toString().
        if (!prizeWin) {
            if (data.currencyType == 2) {
                firebaseAnalytics.logEvent("points_win", Bundle().apply { putString("promo_type", "points"); putInt("points_earned", data.amount ?: -1); putString("promo_id", data.promotionID.toString()); putString("promo_name", data.promotionName.toString()) })
            }
        }

        // code_submit is logged for every result, before any navigation.
        firebaseAnalytics.logEvent("code_submit", Bundle().apply { putString("promo_id", data.promotionID.toString()); putString("promo_name", data.promotionName.toString()) })

        // CodeSubmitDelayAction runs 750 ms later on the current thread's looper, by which time
        // this activity may already have finished.
        Handler().postDelayed(CodeSubmitDelayAction(this), 750)

        // Show result
        if (data.dataType == VoucherData.DataType.Collection) {

            // Collection results: cap 1 with currencyType 1 opens the QR win screen, cap 0 with
            // currencyType 1 shows PopupCap, and anything else opens the plain win screen; for
            // example, cap 2 with currencyType 1 goes to navigateToWinScreen.
            if (totalCapAmount == 1 && data.currencyType == 1) {
                App.currentApp.navigateToWinQrScreen(data, App.currentApp.packageName, callingScreen)
                finish()
                return
            }
            if (totalCapAmount == 0 && data.currencyType == 1) {
                // Returning without finish keeps this activity open beneath PopupCap, the only
                // Collection case that does so.
                val popup = PopupCap().apply { voucherData = data }
                popup.show(supportFragmentManager, "Error")
                return
            }

            App.currentApp.navigateToWinScreen(data, App.currentApp.packageName, callingScreen)
            finish()
            return

        } else {
            // Other results are routed by prizeType: Drawing also uses the code screen and
            // Internet the plain win screen; a null prizeType navigates nowhere but still sends
            // the AppsFlyer events and finishes.
            if (data.prizeType != null) {
                when (data.prizeType!!) {
                    VoucherData.PrizeType.QR -> App.currentApp.navigateToWinQrScreen(
                        data,
                        App.currentApp.packageName,
                        callingScreen,
                        directWin
                    )
                    VoucherData.PrizeType.Code -> App.currentApp.navigateToWinCodeScreen(
                        data,
                        App.currentApp.packageName,
                        callingScreen,
                        directWin
                    )
                    VoucherData.PrizeType.Internet -> App.currentApp.navigateToWinScreen(
                        data,
                        App.currentApp.packageName,
                        callingScreen,
                        directWin
                    )
                    VoucherData.PrizeType.Drawing -> App.currentApp.navigateToWinCodeScreen(
                        data,
                        App.currentApp.packageName,
                        callingScreen,
                        directWin
                    )
                }
            }
            // AppsFlyer level and achievement events are sent only for results that are not
            // Collection.
            EventHelper.sendAppsFlyerLevelAchieved(this, data)
            EventHelper.sendAppsFlyerAchievementUnlockedEvent(this, data)
        }
        // Only the non-Collection branch reaches this finish; each Collection path has already
        // returned.
        finish()
    }

    /**
     * Enables the submit button only when the field holds exactly four characters; null text
     * counts as zero.
     */
    inner class TextChangeListener : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val length = s?.run { length } ?: 0
            findViewById<AppCompatButton>(R.id.otp_submitButton).isEnabled = length == 4
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Reacts to the SMS_RETRIEVED broadcast: on SUCCESS it hides the keyboard and launches the
     * consent intent for a result, which onActivityResult matches by SMS_CONSENT_REQUEST; other
     * status codes are ignored.
     */
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {

                val extras = intent.extras
                // extras!! and status!! throw if the broadcast carries no extras or no status.
                val status = extras!!.get(SmsRetriever.EXTRA_STATUS) as Status?

                when (status!!.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get consent intent
                        val consentIntent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                        try {
                            // Hide the keyboard before showing the consent dialog
                            val imm = this@OtpActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(findViewById<AppCompatEditText>(R.id.otp_editText).windowToken, 0)

                            // Clear focus for EditText
                            findViewById<AppCompatEditText>(R.id.otp_editText)?.clearFocus()

                            // Only when started for a result from this application
                            if (callingActivity != null && callingActivity!!.packageName == "com.galrevik.dahadaha") {
                                // callingActivity is null unless this activity was started with
                                // startActivityForResult, so a plain startActivity launch never
                                // shows the consent screen.
                                startActivityForResult(consentIntent, SMS_CONSENT_REQUEST)
                            }
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }
            }
        }
    }

    /**
     * These fields are filled from intent extras in onCreate, except otpResponse, set by the
     * checkOtp reply, and burnSucceeded, set by BurnCodeCallback.
     */
    private var promoData: PromotionData? = null
    private var checkCodeResponseData: CheckCodeResponse? = null
    private var otpResponse: OtpDataResponse? = null

    private var commentWin = false
    private var configurationId: String? = null
    private var currencyId: String? = null
    private var flowLabel: String? = null

    var promotionId = -1
    private var promotionTypeID = -1
    private var promotionIsDrawing: Boolean? = false

    private var enteredPincode: String? = ""

    /**
     * Read by BurnCodeCallback and handleVoucherResult, where only the values 1 and 0 get special
     * handling.
     */
    var totalCapAmount: Int? = 0
    private var callingScreen: String? = ""
    var burnSucceeded: Boolean? = false

    companion object {
        /**
         * Request code that links the consent launch in smsReceiver to the check in
         * onActivityResult.
         */
        const val SMS_CONSENT_REQUEST = 2
    }
}
