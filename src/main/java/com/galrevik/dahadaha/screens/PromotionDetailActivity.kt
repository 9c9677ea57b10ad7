/*
 * Shows the detail screen for one promotion and runs the join flow that starts from it. onCreate
 * decodes the promotion from a JSON intent extra. If that decodes to null, it fetches the
 * promotion by ID, and populateViews then fills the layout and logs view analytics.
 * joinNowButtonIsTapped routes by promotion type. It either opens a promo-code screen or, after an
 * optional age-consent popup, calls checkPrecheck. The server's precheck answer then picks receipt
 * scan, a phone-number popup, the comment screen, a drawing popup, or a direct win or collect
 * request. directWin and directCollect hand the first returned voucher to handleNavigation, which
 * opens the matching win screen and logs the result events. All of these read the shared
 * promotionData field, which stays null until onCreate or the fetch sets it.
 */
package com.galrevik.dahadaha.screens

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.models.DirectCollectRequest
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.PromotionDirectWinRequest
import com.galrevik.dahadaha.models.PromotionPrecheckData
import com.galrevik.dahadaha.models.PromotionPrecheckRequest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.models.VoucherData.PrizeType
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.popups.PopupMsisdn
import com.galrevik.dahadaha.popups.PopupWinDrawing
import com.galrevik.dahadaha.views.NavbarView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.joooonho.SelectableRoundedImageView
import com.squareup.moshi.Types
import app.util.CommonHelpers
import app.callbacks.PromotionDetailClickAction
import retrofit2.Call
import retrofit2.Response

/**
 * Holds one promotion per instance in promotionData. The network callbacks and tap handlers read
 * that field when they run, not when their request was built.
 */
class PromotionDetailActivity : BaseActivity() {

    /**
     * Set from the "PromotionData" extra in onCreate, or from the first element returned by
     * getPromotion. Most readers use safe calls with fallbacks such as "" or -1. The precheck
     * branches also read isCommentWin and isDrawing with !!.
     */
    var promotionData: PromotionData? = null
    /**
     * Read from the "promotionID" extra, which gives 0 when the extra is absent. It is used only
     * to fetch the promotion when the JSON extra decodes to null.
     */
    var promotionId: Int? = null
    /**
     * Comes from the "showLanraliaEvent" extra, defaulting to false. It gates the Lanralia events and
     * is passed on to the comment screen.
     */
    private var willLanraliaEventTrigger = false

    /**
     * Posts a collect request built from the current consumer's cdsuuid and the promotion's
     * configuration, currency and flow label. Each missing value is sent as "". It shows the
     * loader and disables interaction first, and each of the three callbacks below enables
     * interaction again. checkPrecheck calls this for type 4 promotions when no OTP, comment or
     * drawing step applies.
     */
    private fun directCollect() {
        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.VISIBLE
        disableInteraction()

        val request = DirectCollectRequest()
        request.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
        request.configurationID = promotionData?.configurationID ?: ""
        request.currencyID = promotionData?.currencyID ?: ""
        request.flowLabel = promotionData?.flowLabel ?: ""

        // enqueue runs the call asynchronously and returns at once. The result is handled only in
        // the ApiCallback overrides below, which run after this method has returned.
        ApiClient.shared.directCollect(request).enqueue(
            object : ApiCallback<List<BurnCodeResponse>>() {
                override fun onResult(response: Response<List<BurnCodeResponse>>?) {
                    try {
                        // Enabled before the finishing check, so interaction comes back even when
                        // the screen is closing.
                        enableInteraction()

                        // Once the activity is finishing, no view is touched and no popup or
                        // navigation starts.
                        if (!isFinishing) {
                            findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE

                            // A null response stops here, with the loader hidden and nothing shown
                            // to the user.
                            if (response == null) {
                                return
                            }

                            // Flagged before the body is checked, so content is marked for refresh
                            // even when the body gives no collection result.
                            App.currentApp.setContentNeedRefresh()

                            // Only the first element is used. A null body or an empty list both
                            // lead to the general error popup.
                            val responseData = response.body()?.firstOrNull()
                            // Only the first collection result of that first element is taken. For
                            // example, a body of [{collectionResult: []}] gives null here and
                            // leads to the general error popup.
                            val collectionData = responseData?.collectionResult?.firstOrNull()
                            if (collectionData != null) {
                                // Tagging the voucher as Collection sends handleNavigation down
                                // its first branch, and together with isWin false it logs
                                // "points_win".
                                collectionData.dataType = VoucherData.DataType.Collection
                                // The voucher tagged above always reaches the plain win screen in
                                // handleNavigation, whatever its prizeType.
                                handleNavigation(collectionData, false)
                            } else {
                                // Only the secondary button gets a listener here. It sets
                                // RESULT_CODE_FINISH_MODE as the activity result and finishes the
                                // screen.
                                Popup().apply {
                                    iconId = R.drawable.popup_icon_error
                                    title = this@PromotionDetailActivity.getString(R.string.error_title_general)
                                    message = this@PromotionDetailActivity.getString(R.string.error_message_general)
                                    primaryButton = this@PromotionDetailActivity.getString(R.string.try_again)
                                    secondaryButton = this@PromotionDetailActivity.getString(R.string.go_back_home)
                                    secondaryButtonListener = {
                                        setResult(App.RESULT_CODE_FINISH_MODE)
                                        finish()
                                    }
                                }.show(supportFragmentManager, "Error")
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

                // Handles transport failures. Interaction and the loader are restored inside try,
                // so a failed view lookup cannot stop super.onFailure, which runs last.
                override fun onFailure(call: Call<List<BurnCodeResponse>>, t: Throwable) {
                    try {
                        enableInteraction()
                        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE
                    } catch (e: Exception) {
                    }
                    // Runs outside the try, so it is reached even if restoring the views threw.
                    super.onFailure(call, t)
                }

                // Handles an unsuccessful HTTP response. The error body is parsed with Moshi as a
                // list of BurnCodeResponse, and its first element supplies the popup's header and
                // text. If the body is missing, empty or not that JSON, runCatching yields null
                // and both texts become "".
                override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>>) {
                    try {
                        enableInteraction()
                        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE
                        // ResponseBody.string() reads and closes the stream, so after this line
                        // the text is only available from this value.
                        val errorJsonString = response.errorBody()?.string()
                        val errorMessageData = runCatching {
                            // Types.newParameterizedType builds the List<BurnCodeResponse> type at
                            // runtime. Moshi needs the element type, and generic erasure drops it
                            // from a plain class literal.
                            App.currentApp.moshi.adapter<List<BurnCodeResponse>>(
                                Types.newParameterizedType(
                                    MutableList::class.java,
                                    BurnCodeResponse::class.java
                                )
                            ).fromJson(errorJsonString ?: "")
                        }.getOrNull()?.firstOrNull()
                        val errorHeader = errorMessageData?.header ?: ""
                        val errorMessage = errorMessageData?.error ?: ""

                        Popup().apply {
                            iconId = R.drawable.popup_icon_error
                            title = errorHeader
                            message = errorMessage
                            primaryButton = this@PromotionDetailActivity.getString(R.string.try_again)
                            // Here "Try again" only dismisses the popup. The user has to tap join
                            // again to send a new request.
                            primaryButtonListener = {
                                this.dismiss()
                            }
                            secondaryButton = this@PromotionDetailActivity.getString(R.string.go_back_home)
                            secondaryButtonListener = {
                                setResult(App.RESULT_CODE_FINISH_MODE)
                                finish()
                            }
                        }.show(supportFragmentManager, "Error")
                    } catch (e: Exception) {
                    }
                    // Runs outside the try, after the popup, so it is reached even if building or
                    // showing the popup threw.
                    super.showErrorMessageFor(response)
                }
            }
        )
    }

    /**
     * Works like directCollect, but sends no currency ID and reads the answer from winResult.
     * checkPrecheck calls this for type 3 promotions when no OTP, comment or drawing step applies.
     */
    private fun directWin() {
        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.VISIBLE
        disableInteraction()

        val request = PromotionDirectWinRequest()
        request.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
        request.configurationID = promotionData?.configurationID ?: ""
        request.flowLabel = promotionData?.flowLabel ?: ""

        ApiClient.shared.directWin(request).enqueue(
            object : ApiCallback<List<BurnCodeResponse>>() {
                override fun onResult(response: Response<List<BurnCodeResponse>>?) {
                    try {
                        enableInteraction()

                        if (!isFinishing) {
                            findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE

                            if (response == null) {
                                return
                            }

                            // Flagged before the body is inspected, as in directCollect.
                            App.currentApp.setContentNeedRefresh()

                            val responseData = response.body()?.firstOrNull()
                            // An empty win result gets the general error popup, as no body does.
                            if (responseData != null && !responseData.winResult.isNullOrEmpty()) {
                                // Only the first voucher in winResult is used. The null check
                                // below fails only if that element itself is null.
                                val voucherData = responseData.winResult?.firstOrNull()
                                // The Lanralia event is sent before navigation. The promotion ID
                                // goes through toString on a nullable value, so a missing ID is
                                // sent as the text "null".
                                if (willLanraliaEventTrigger)
                                    EventHelper.sendLanraliaEventWithPayload(
                                        "promo_win",
                                        this@PromotionDetailActivity,
                                        voucherData?.promotionID.toString(),
                                        voucherData?.promotionName
                                    )
                                if (voucherData != null) {
                                    // Passing isWin as true makes handleNavigation log
                                    // "promo_win". The voucher's own dataType and prizeType choose
                                    // the screen.
                                    handleNavigation(
                                        voucherData,
                                        true
                                    )
                                }
                            } else {
                                Popup().apply {
                                    iconId = R.drawable.popup_icon_error
                                    title = this@PromotionDetailActivity.getString(R.string.error_title_general)
                                    message = this@PromotionDetailActivity.getString(R.string.error_message_general)
                                    primaryButton = this@PromotionDetailActivity.getString(R.string.try_again)
                                    secondaryButton = this@PromotionDetailActivity.getString(R.string.go_back_home)
                                    secondaryButtonListener = {
                                        setResult(App.RESULT_CODE_FINISH_MODE)
                                        finish()
                                    }
                                }.show(supportFragmentManager, "Error")
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

                // Same cleanup order as in directCollect: views are restored inside try, then
                // super.onFailure runs.
                override fun onFailure(call: Call<List<BurnCodeResponse>>, t: Throwable) {
                    try {
                        enableInteraction()
                        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE
                    } catch (e: Exception) {
                    }
                    super.onFailure(call, t)
                }

                // Parses the error body the same way as directCollect does, and shows the header
                // and text with "Try again" and "Go back home" buttons.
                override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>>) {
                    try {
                        enableInteraction()
                        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE
                        val errorJsonString = response.errorBody()?.string()
                        val errorMessageData = runCatching {
                            App.currentApp.moshi.adapter<List<BurnCodeResponse>>(
                                Types.newParameterizedType(
                                    MutableList::class.java,
                                    BurnCodeResponse::class.java
                                )
                            ).fromJson(errorJsonString ?: "")
                        }.getOrNull()?.firstOrNull()
                        val errorHeader = errorMessageData?.header ?: ""
                        val errorMessage = errorMessageData?.error ?: ""

                        Popup().apply {
                            iconId = R.drawable.popup_icon_error
                            title = errorHeader
                            message = errorMessage
                            primaryButton = this@PromotionDetailActivity.getString(R.string.try_again)
                            primaryButtonListener = {
                                this.dismiss()
                            }
                            secondaryButton = this@PromotionDetailActivity.getString(R.string.go_back_home)
                            secondaryButtonListener = {
                                setResult(App.RESULT_CODE_FINISH_MODE)
                                finish()
                            }
                        }.show(supportFragmentManager, "Error")
                    } catch (e: Exception) {
                    }
                }
            }
        )
    }

    /**
     * isWin selects the analytics event. True means a prize win and logs "promo_win"; false means
     * a points collection and logs "points_win".
     */
    private fun handleNavigation(
        data: VoucherData,
        isWin: Boolean
    ) {
        // A Collection voucher always goes to the plain win screen, whatever its prizeType. Only
        // other data types branch on prizeType below.
        if (data.dataType == VoucherData.DataType.Collection) {
            App.currentApp.navigateToWinScreen(
                data,
                App.currentApp.packageName,
                "PromotionDetailScreen"
            )
        } else {
            // QR opens the QR screen. Code and Drawing both open the code screen. Internet opens
            // the plain win screen with the trailing true flag. Any other prize type, null
            // included, opens no screen, but the analytics below are still logged.
            when (data.prizeType) {
                PrizeType.QR -> App.currentApp.navigateToWinQrScreen(
                    data,
                    callingPackageName = App.currentApp.packageName,
                    "PromotionDetailScreen",
                    true
                )
                PrizeType.Code -> App.currentApp.navigateToWinCodeScreen(
                    data,
                    App.currentApp.packageName,
                    "PromotionDetailScreen",
                    true
                )
                PrizeType.Internet -> App.currentApp.navigateToWinScreen(
                    data,
                    App.currentApp.packageName,
                    "PromotionDetailScreen", true
                )
                PrizeType.Drawing -> App.currentApp.navigateToWinCodeScreen(
                    data,
                    App.currentApp.packageName,
                    "PromotionDetailScreen",
                    true
                )
                else -> {
                }
            }
        }
        // In this bundle a missing ID is logged as "-1" and a missing text as "", so every key is
        // always present. For example, a null promotionID gives promo_id "-1".
        if (isWin) {
            firebaseAnalytics.logEvent("promo_win", Bundle().run {
                putString(
                    "promo_id",
                    (data.promotionID ?: -1).toString()
                )
                putString("promo_name", data.promotionName ?: "")
                putString("prize_id", data.prizeId ?: "")
                putString("prize_type", data.prizeTypeName ?: "")
                putString(
                    "prize_type_id",
                    (data.prizeTypeID ?: -1).toString()
                )
                putString("voucher_id", data.voucher ?: "")
                this
            })
        } else {
            // points_earned is stored as an Int and becomes -1 when amount is null. Unlike the
            // promo_win bundle, promo_id and promo_name come from toString on nullable values, so
            // a missing ID is logged as the text "null".
            firebaseAnalytics.logEvent("points_win", CommonHelpers.bundleWithString("promo_type", "points").run {
                putInt(
                    "points_earned",
                    data.amount ?: -1
                )
                putString("promo_id", data.promotionID.toString())
                putString("promo_name", data.promotionName.toString())
                this
            })
        }
        // Logged after the win or points event, for every voucher passed in.
        firebaseAnalytics.logEvent("code_submit", Bundle().run {
            putString("promo_id", data.promotionID.toString())
            putString("promo_name", data.promotionName.toString())
            this
        })
        // Both EventHelper calls receive the full voucher. They run after every branch, including
        // a prize type that opened no screen.
        EventHelper.sendAppsFlyerLevelAchieved(this, data)
        EventHelper.sendAppsFlyerAchievementUnlockedEvent(this, data)
    }

    /**
     * Fills the views from promotionData and logs the screen-view events. It runs directly from
     * onCreate or from the getPromotion callback. Because promotionData is read through safe
     * calls, a null value still lays out the screen, with empty texts.
     */
    fun populateViews() {
        // The safe call tolerates a missing nav bar view. The other lookups below use their
        // results directly.
        findViewById<NavbarView>(R.id.promotionDetail_navBar)?.type = NavbarView.Type.Back

        // Glide loads the image asynchronously and shows the placeholder until it arrives.
        // Glide.with(this) ties the request to this activity's lifecycle.
        Glide.with(this)
            .load(promotionData?.imgUrl).placeholder(R.drawable.placeholder_promotion_detail)
            .into(findViewById<SelectableRoundedImageView>(R.id.promotionDetail_imageView))

        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws for anything else
        // (an empty text too). The tint is skipped when the value is null or not such a colour.
        promotionData?.imgBackgroundColor?.let { runCatching { Color.parseColor(it) }.getOrNull() }?.let { color ->
            findViewById<SelectableRoundedImageView>(R.id.promotionDetail_brandLogo).backgroundTintList =
                ColorStateList.valueOf(
                    color
                )
        }

        // The brand logo's background tint, set just above, stays behind the image loaded here.
        Glide.with(this)
            .load(promotionData?.brandLogo).placeholder(R.drawable.placeholder_logo_cirle)
            .into(findViewById<SelectableRoundedImageView>(R.id.promotionDetail_brandLogo))

        // A null or empty remaining duration hides the text view instead of leaving a blank line.
        if (!promotionData?.remainingDuration.isNullOrEmpty()) {
            findViewById<AppCompatTextView>(R.id.promotionDetail_remainingDurationText).text =
                promotionData?.remainingDuration
        } else {
            findViewById<AppCompatTextView>(R.id.promotionDetail_remainingDurationText).visibility =
                View.GONE
        }
        // The title and description are parsed as HTML in legacy mode, so tags such as <b> render
        // as styles. A null value becomes empty text.
        findViewById<AppCompatTextView>(R.id.promotionDetail_titleText).text =
            HtmlCompat.fromHtml(promotionData?.title ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        // LinkMovementMethod makes the links in the HTML description respond to taps. Without it,
        // the spans would render but taps would do nothing.
        findViewById<AppCompatTextView>(R.id.promotionDetail_descriptionText).movementMethod =
            LinkMovementMethod.getInstance()
        findViewById<AppCompatTextView>(R.id.promotionDetail_descriptionText).text =
            HtmlCompat.fromHtml(promotionData?.description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

        // The details button is shown only when there is a URL, which matches
        // viewDetailsLinkIsTapped: it does nothing without one.
        if (!promotionData?.detailUrl.isNullOrEmpty()) {
            findViewById<AppCompatButton>(R.id.promotionDetail_viewDetailsLink).visibility =
                View.VISIBLE
        } else {
            findViewById<AppCompatButton>(R.id.promotionDetail_viewDetailsLink).visibility =
                View.GONE
        }

        // Set to true only after the views are filled, so a failed fetch never sets it. onDestroy
        // sets it back to false.
        App.currentApp.setPromotionDetailAvailable(true)
        // Everything below is skipped when promotionData is null.
        promotionData?.let {
            // The screen name is "kampanya/" followed by the name, "/" and the ID. For example,
            // name Summer and ID 42 give "kampanya/Summer/42", and a missing ID gives a trailing
            // "/-1".
            firebaseAnalytics.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW,
                CommonHelpers.bundleWithString(
                    FirebaseAnalytics.Param.SCREEN_NAME,
                    CommonHelpers.startBuilder("kampanya/")
                        .append(it.promotionName ?: "")
                        .append('/')
                        .append(it.promotionID ?: -1)
                        .toString()
                )
            )
            firebaseAnalytics.logEvent("view_promo", Bundle().run {
                putString(
                    "promo_id",
                    (it.promotionID ?: -1).toString()
                )
                putString("promo_name", it.promotionName ?: "")
                // Type IDs 3 and 4 are both logged as "Drawing". A null ID becomes -1, and like
                // any unlisted ID it is logged as "".
                putString(
                    "promo_type", when (it.promotionTypeID ?: -1) {
                        1 -> "Code"
                        2 -> "Receipt Scan"
                        3 -> "Drawing"
                        4 -> "Drawing"
                        else -> ""
                    }
                )
                this
            })
            // Sent only when the screen was opened with the showLanraliaEvent extra set to true.
            // Here the ID goes through toString on a nullable value, unlike the -1 fallback above.
            if (willLanraliaEventTrigger)
                EventHelper.sendLanraliaEventWithPayload(
                    "view_promo",
                    this@PromotionDetailActivity,
                    it.promotionID.toString(),
                    it.promotionName
                )
        }
    }

    /**
     * Like directWin and directCollect, this disables interaction while the request is pending, so
     * a second tap on join sends no second precheck. onResult, which every path reaches, enables it.
     */
    fun checkPrecheck() {
        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.VISIBLE
        disableInteraction()

        // The precheck carries only the consumer's cdsuuid and the promotion ID, which are "" and
        // -1 when missing. Availability is decided from the server's answer.
        val request = PromotionPrecheckRequest()
        request.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
        request.promotionID = promotionData?.promotionID ?: -1

        ApiClient.shared.promotionPrecheck(request).enqueue(
            object : ApiCallback<List<PromotionPrecheckData>>() {
                // Hides the loader inside try, so super.onFailure is still reached if the view
                // lookup throws.
                override fun onFailure(call: Call<List<PromotionPrecheckData>>, t: Throwable) {
                    try {
                        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE
                    } catch (e: Exception) {
                    }
                    super.onFailure(call, t)
                }

                override fun onResult(response: Response<List<PromotionPrecheckData>>?) {
                    try {
                        // Enabled before the finishing check, as in directCollect.
                        enableInteraction()
                        if (!isFinishing) {
                            findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE

                            if (response == null) {
                                return
                            }

                            // Only the first element of the body decides the outcome.
                            val responseData = response.body()?.firstOrNull()
                            if (responseData != null) {
                                if (responseData.isAvailable) {
                                    // 2: receipt scan, 3: direct win, 4: direct collect. Other types
                                    // take no action here.
                                    when (promotionData?.promotionTypeID) {
                                        // The receipt promotion ID, or -1 when unknown, is stored
                                        // on App before the receipt pre-screen opens.
                                        2 -> {
                                            App.currentApp.setReceiptPromotionID(
                                                promotionData?.promotionID ?: -1)
                                            App.currentApp.navigateToReceiptPreScreen(App.currentApp.packageName)
                                        }
                                        3 -> {
                                            // otpRequired is compared with 1, so a null value or
                                            // any other number skips the phone-number popup. For
                                            // example, 0 goes straight to the choice between
                                            // comment screen, drawing popup and direct win.
                                            if ((promotionData?.otpRequired ?: 0) == 1) {
                                                // On this path the method calls neither directWin
                                                // nor the comment screen. The popup is given the
                                                // promotion fields instead.
                                                PopupMsisdn().apply {
                                                    configurationID = promotionData?.configurationID
                                                    flowLabel = promotionData?.flowLabel
                                                    promotionID = promotionData?.promotionID ?: -1
                                                    promotionTypeID =
                                                        promotionData?.promotionTypeID ?: -1
                                                    promotionIsDrawing = promotionData?.isDrawing
                                                                             ?: promData?.isDrawing
                                                                             ?: checkCodeResponseData?.isDrawing
                                                    isCommentWin = promotionData?.isCommentWin ?: false
                                                    promData = promotionData
                                                }
                                                    .show(supportFragmentManager, "PopupMsisdn")
                                            } else {
                                                // The order of checks sets the priority. A
                                                // comment-win promotion goes to the comment screen
                                                // even if it is also a drawing, and only a
                                                // non-drawing promotion reaches directWin.
                                                if (promotionData?.isCommentWin!!) {
                                                    App.currentApp.navigateToCommentScreen(
                                                        App.currentApp.packageName,
                                                        promotionData!!,
                                                        "PromotionDetailScreen",
                                                        willLanraliaEventTrigger
                                                    )
                                                } else {
                                                    if (promotionData?.isDrawing!!) {
                                                        // isDirectWin is true here in the type 3 branch and
                                                        // false in the type 4 branch. That flag is the only
                                                        // difference between the two drawing popups.
                                                        PopupWinDrawing().apply {
                                                            promData = promotionData
                                                            isDirectWin = true
                                                        }
                                                            .show(
                                                                supportFragmentManager,
                                                                "PopupWinDrawing"
                                                            )
                                                    } else {
                                                        directWin()
                                                    }
                                                }
                                            }
                                        }
                                        4 -> {
                                            // Uses the same OTP rule as type 3. This popup also
                                            // receives currencyID, as directCollect's request
                                            // does, and it is built inside its own try.
                                            if ((promotionData?.otpRequired ?: 0) == 1) {
                                                try {
                                                    PopupMsisdn().apply {
                                                        configurationID =
                                                            promotionData?.configurationID
                                                        currencyID = promotionData?.currencyID
                                                        flowLabel = promotionData?.flowLabel
                                                        promotionID = promotionData?.promotionID
                                                            ?: -1
                                                        promotionTypeID =
                                                            promotionData?.promotionTypeID ?: -1
                                                        // Unlike the type 3 branch, isDrawing has no
                                                        // fallback chain here and isCommentWin is not set on
                                                        // the popup.
                                                        promotionIsDrawing = promotionData?.isDrawing
                                                        promData = promotionData
                                                    }
                                                        .show(
                                                            supportFragmentManager,
                                                            "PopupMsisdn"
                                                        )
                                                } catch (e: Exception) {
                                                }
                                            } else {
                                                // Same priority as type 3: comment screen first,
                                                // then the drawing popup with isDirectWin false,
                                                // then directCollect.
                                                if (promotionData?.isCommentWin!!) {
                                                    App.currentApp.navigateToCommentScreen(
                                                        App.currentApp.packageName,
                                                        promotionData!!,
                                                        "PromotionDetailScreen",
                                                        willLanraliaEventTrigger
                                                    )
                                                } else {
                                                    if (promotionData?.isDrawing!!) {
                                                        PopupWinDrawing().apply {
                                                            promData = promotionData
                                                            isDirectWin = false
                                                        }
                                                            .show(
                                                                supportFragmentManager,
                                                                "PopupWinDrawing"
                                                            )
                                                    } else {
                                                        directCollect()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // An unavailable promotion shows the server's message with the
                                    // time icon, a blank title and blank button texts, under the
                                    // "PromotionLimit" tag.
                                    Popup().apply {
                                        iconId = R.drawable.popup_icon_time
                                        title = ""
                                        message = responseData.message ?: ""
                                        primaryButton = ""
                                        secondaryButton = ""
                                    }.show(supportFragmentManager, "PromotionLimit")
                                }
                            } else {
                                // A null body or an empty list shows the general error with a
                                // single OK button.
                                Popup().apply {
                                    iconId = R.drawable.popup_icon_error
                                    title = this@PromotionDetailActivity.getString(R.string.error_title_general)
                                    message = this@PromotionDetailActivity.getString(R.string.error_message_general)
                                    primaryButton = this@PromotionDetailActivity.getString(R.string.ok)
                                    secondaryButton = ""
                                }.show(supportFragmentManager, "Error")
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

                // Parses the error body like directCollect does, but as PromotionPrecheckData. The
                // popup has a single OK button that dismisses it.
                override fun showErrorMessageFor(response: Response<List<PromotionPrecheckData>>) {
                    try {
                        findViewById<ProgressBar>(R.id.promotionDetail_joinLoading).visibility = View.GONE
                        val errorJsonString = response.errorBody()?.string()
                        val errorMessageData = runCatching {
                            App.currentApp.moshi.adapter<List<PromotionPrecheckData>>(
                                Types.newParameterizedType(
                                    MutableList::class.java,
                                    PromotionPrecheckData::class.java
                                )
                            ).fromJson(errorJsonString ?: "")
                        }.getOrNull()?.firstOrNull()
                        val errorHeader = errorMessageData?.header ?: ""
                        val errorMessage = errorMessageData?.error ?: ""

                        Popup().apply {
                            iconId = R.drawable.popup_icon_error
                            title = errorHeader
                            message = errorMessage
                            primaryButton = this@PromotionDetailActivity.getString(R.string.ok)
                            primaryButtonListener = {
                                this.dismiss()
                            }
                            secondaryButton = ""
                        }.show(supportFragmentManager, "Error")
                    } catch (e: Exception) {
                    }
                }
            }
        )
    }

    /**
     * Shows the general load error, where "Go back home" finishes the activity with
     * RESULT_CODE_FINISH_MODE. onCreate calls it when the fetch cannot start, and so do all three
     * getPromotion callbacks when no promotion arrives.
     */
    fun showLoadErrorPopup() {
        try {
            Popup().apply {
                iconId = R.drawable.popup_icon_error
                title = this@PromotionDetailActivity.getString(R.string.error_title_general)
                message = this@PromotionDetailActivity.getString(R.string.error_message_general)
                primaryButton = this@PromotionDetailActivity.getString(R.string.try_again)
                secondaryButton = this@PromotionDetailActivity.getString(R.string.go_back_home)
                secondaryButtonListener = {
                    setResult(App.RESULT_CODE_FINISH_MODE)
                    finish()
                }
            }.show(supportFragmentManager, "Error")
        } catch (e: Exception) {
        }
    }

    /**
     * Everything after setContentView depends on the "PromotionData" extra. When that extra is
     * absent, the let block is skipped, and no fetch, views or popup follow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_detail)

        intent.getStringExtra("PromotionData")?.let {
            // Moshi's fromJson returns a nullable value. A null result takes the fetch-by-ID
            // branch below instead of populateViews.
            promotionData =
                App.currentApp.moshi.adapter(PromotionData::class.java).fromJson(it)
            // getIntExtra returns 0 when the extra is absent, so in that case a fetch asks for
            // promotion 0.
            promotionId = intent.getIntExtra("promotionID", 0)
            // Read here, before either populateViews path runs, because populateViews and the join
            // flow both check it.
            willLanraliaEventTrigger = intent.getBooleanExtra("showLanraliaEvent", false)

            if (promotionData == null) {
                if (promotionId != null)
                    // The first fetched promotion replaces promotionData and fills the views. A
                    // null response, empty body, failure or error response each show the load
                    // error popup instead.
                    ApiClient.shared.getPromotion(
                        promotionId!!
                    ).enqueue(object : ApiCallback<List<PromotionData>>() {
                        override fun onResult(response: Response<List<PromotionData>>?) {
                            // The let block ends with populateViews, which returns Unit, so the
                            // elvis branch runs only when the response, body or first element is
                            // null.
                            response?.body()?.firstOrNull()?.let {
                                promotionData = it
                                populateViews()
                            }
                                ?: showLoadErrorPopup()
                        }

                        override fun onFailure(call: Call<List<PromotionData>>, t: Throwable) {
                            // super runs first and then the load error popup. showErrorMessageFor
                            // below keeps the same order.
                            super.onFailure(call, t)
                            showLoadErrorPopup()
                        }

                        override fun showErrorMessageFor(response: Response<List<PromotionData>>) {
                            super.showErrorMessageFor(response)
                            showLoadErrorPopup()
                        }

                    })
                else
                    showLoadErrorPopup()
            } else
                populateViews()
        }
    }

    /**
     * Clears the flag set in populateViews and sets MainActivity.lanraliaShow before the base
     * teardown.
     */
    override fun onDestroy() {
        App.currentApp.setPromotionDetailAvailable(false)
        MainActivity.lanraliaShow=true
        super.onDestroy()
    }

    /**
     * Navigation back home runs after the default back handling, on every back press.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
    }

    /**
     * Takes the tapped view, as a layout onClick handler does, and never reads it. Without a
     * logged-in consumer, only the login popup appears. Types 2, 3 and 4 go through the server
     * precheck, possibly after a consent popup, and every other type, null included, goes to a
     * promo-code screen.
     */
    fun joinNowButtonIsTapped(view: View) {
        if (App.currentApp.currentConsumer == null) {
            Popup.showNeedLoginPopup()
        } else {
            when (promotionData?.promotionTypeID) {
                2, 3, 4 -> {
                    // A consentRequired of 1 asks for age consent first.
                    // PromotionDetailClickAction, given this activity, is the listener for the
                    // confirm button. The give-up button gets no listener here.
                    if ((promotionData?.consentRequired ?: 0) == 1) {
                        Popup().apply {
                            iconId = R.drawable.popup_icon_info
                            title = ""
                            message =
                                HtmlCompat.fromHtml(
                                    this@PromotionDetailActivity.getString(R.string.age_consent_message),
                                    HtmlCompat.FROM_HTML_MODE_LEGACY
                                )
                            primaryButton = this@PromotionDetailActivity.getString(R.string.i_confirm)
                            primaryButtonListener = PromotionDetailClickAction(this@PromotionDetailActivity)
                            secondaryButton = this@PromotionDetailActivity.getString(R.string.give_up)
                            isCancelable = false
                        }.show(supportFragmentManager, "ReceiptAge")
                    } else {
                        checkPrecheck()
                    }
                }
                else -> {
                    // A currenyType of 1 passes the whole promotion as Gson JSON to the cap
                    // promo-code screen. Any other value, null included, passes only the type ID
                    // and the comment-win flag.
                    if (promotionData?.currenyType != null && promotionData?.currenyType == 1) {
                        // App's packageName falls back to the application context's package name
                        // when it is null.
                        App.currentApp.navigateToCapPromoCodeScreen(
                            App.currentApp.packageName ?: applicationContext.packageName, Gson()
                                .toJson(promotionData), comingScreen = "PromotionDetailScreen"
                        )
                    } else {
                        App.currentApp.navigateToPromoCodeScreen(
                            App.currentApp.packageName ?: applicationContext.packageName,
                            promotionData?.promotionTypeID,
                            "PromotionDetailScreen",
                            promotionData?.isCommentWin
                        )
                    }
                }
            }
        }
    }

    /**
     * Opens the detail URL in the in-app web view. With no URL nothing happens, and populateViews
     * hides the button in that case.
     */
    fun viewDetailsLinkIsTapped(view: View) {
        promotionData?.detailUrl?.let { url ->
            App.currentApp.navigateToWebView(url, App.currentApp.packageName)
        }
    }
}
