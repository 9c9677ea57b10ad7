/*
 * Handles the reply to the setCellularData request started from PromoRedeemActivity's confirm
 * popup. Each of the three paths, an error response, a transport failure and a result, first hides
 * the loading spinner and re-enables interaction. An error response is parsed for a header and
 * message, logged to Firebase and shown in an error popup. A result is logged to Firebase, the
 * Facebook logger and AppsFlyer, marks app content for refresh, and may show a success popup and
 * request an in-app review. Both popups' go-home buttons set App.RESULT_CODE_FINISH_MODE and
 * finish the activity.
 */
package com.galrevik.dahadaha.screens

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.appsflyer.AppsFlyerLib
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.SetCellularDataResponse
import com.galrevik.dahadaha.popups.Popup
import com.facebook.appevents.AppEventsLogger
import com.google.android.play.core.review.ReviewManagerFactory
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import retrofit2.Call
import retrofit2.Response

/**
 * Holds the activity so each callback method can reach its views, analytics and voucherData.
 */
class RedeemPromoCallback(private val activity: PromoRedeemActivity) : ApiCallback<List<SetCellularDataResponse>>() {
    override fun showErrorMessageFor(response: Response<List<SetCellularDataResponse>>) {
        val loadingProgressBar = activity.findViewById<ProgressBar>(R.id.promoRedeem_submitLoading)
        loadingProgressBar.visibility = View.GONE
        activity.enableInteraction()

        val moshi: Moshi = App.currentApp.moshi

        // A missing error body becomes an empty string, which fails to parse and so ends up as
        // null below.
        val responseStringBody = response.errorBody()?.string() ?: ""
        // The error body is read as a JSON list, like a success body, and only its first element
        // is used. Malformed JSON, a different shape or an empty list all give null, which leads
        // to a popup with an empty title and message.
        val errorBody : SetCellularDataResponse? = try {
            val listType: ParameterizedType = Types.newParameterizedType(List::class.java, SetCellularDataResponse::class.java)
            val errorBodyListAdapter: JsonAdapter<List<SetCellularDataResponse>> = moshi.adapter(listType)
            errorBodyListAdapter.fromJson(responseStringBody)?.firstOrNull()
        } catch (e: Throwable) {
            null
        }

        val errorHeader = errorBody?.header ?: ""
        val errorMessage = errorBody?.error ?: ""

        val errorCode = errorBody?.errorCode
        activity.firebaseAnalytics.logEvent("wallet_redeem_declined", Bundle().apply {
            putString("error_code", errorCode)
            // Missing voucher fields are logged as -1 for numeric IDs and as an empty string for
            // names, the same defaults the success events use.
            putString("promo_id", activity.voucherData?.promotionID?.toString() ?: "-1")
            putString("promo_name", activity.voucherData?.promotionName ?: "")
            putString("prize_type", activity.voucherData?.prizeTypeName ?: "")
            putString("prize_type_id", activity.voucherData?.prizeTypeID?.toString() ?: "-1")
        })

        Popup().also { popup ->
            popup.iconId = R.drawable.popup_icon_error
            popup.title = errorHeader
            popup.message = errorMessage
            popup.primaryButton = activity.getString(R.string.ok)
            popup.secondaryButton = activity.getString(R.string.go_back_home)
            // The same result code the success popup returns.
            popup.secondaryButtonListener = {
                activity.setResult(App.RESULT_CODE_FINISH_MODE)
                activity.finish()
            }
            popup.show(activity.supportFragmentManager, "Error")
        }
    }

    override fun onFailure(call: Call<List<SetCellularDataResponse>>, t: Throwable) {
        val loadingProgressBar = activity.findViewById<ProgressBar>(R.id.promoRedeem_submitLoading)
        loadingProgressBar.visibility = View.GONE
        activity.enableInteraction()
        // The base class's onFailure runs only after the spinner is hidden and the screen is
        // usable again.
        super.onFailure(call, t)
    }

    override fun onResult(response: Response<List<SetCellularDataResponse>>?) {
        val loadingProgressBar = activity.findViewById<ProgressBar>(R.id.promoRedeem_submitLoading)
        loadingProgressBar.visibility = View.GONE
        activity.enableInteraction()

        // A null response leaves the screen usable but logs nothing and shows no popup.
        if (response == null) {
            return
        }
        // The same redemption is reported three times: to Firebase with the voucher ID, to the
        // Facebook logger without prize_type_id or voucher ID, and to AppsFlyer as bonus_claimed
        // with user_ID added only when a web view CDSUUID is known.
        activity.firebaseAnalytics.logEvent("wallet_redeem", Bundle().apply {
            putString("promo_id", activity.voucherData?.promotionID?.toString() ?: "-1")
            putString("promo_name", activity.voucherData?.promotionName ?: "")
            putString("prize_id", activity.voucherData?.prizeId ?: "")
            putString("prize_type", activity.voucherData?.prizeTypeName ?: "")
            putString("prize_type_id", activity.voucherData?.prizeTypeID?.toString() ?: "-1")
            putString("voucher_id", activity.voucherData?.voucher ?: "")
        })
        val eventLogger = AppEventsLogger.newLogger(activity)
        eventLogger.logEvent("wallet_redeem",
            Bundle().apply {
                putString("promo_id", activity.voucherData?.promotionID?.toString() ?: "-1")
                putString("promo_name", activity.voucherData?.promotionName ?: "")
                putString("prize_id", activity.voucherData?.prizeId ?: "")
                putString("prize_type", activity.voucherData?.prizeTypeName ?: "")
            }
        )
        val eventValues = HashMap<String, Any>()
        eventValues["promo_id"] = activity.voucherData?.promotionID?.toString() ?: "-1"
        eventValues["prize_id"] = activity.voucherData?.prizeId ?: ""
        eventValues["prize_type"] = activity.voucherData?.prizeTypeName ?: ""
        App.currentApp.webViewCDSUUID?.let {
            eventValues["user_ID"] = it
        }
        AppsFlyerLib.getInstance().logEvent(activity, "bonus_claimed", eventValues)

        // Runs before any popup is shown, so content is flagged for refresh even if the user never
        // taps go-home.
        App.currentApp.setContentNeedRefresh()

        // A null or empty body, or a first element without a message, means no success popup is
        // shown.
        val setCellularDataResponse: SetCellularDataResponse? = response.body()?.firstOrNull()
        setCellularDataResponse?.message?.let { dahadahaResponseMessage ->
            Popup().also { popup ->
                popup.iconId = R.drawable.popup_icon_greenok
                popup.title = activity.getString(R.string.all_is_set)
                popup.message = dahadahaResponseMessage
                popup.primaryButton = activity.getString(R.string.go_back_home)
                popup.primaryButtonListener = {
                    activity.setResult(App.RESULT_CODE_FINISH_MODE)
                    activity.finish()
                }
                popup.secondaryButton = ""
                popup.analyticsScreenName = "mobile_prize_successful"
                popup.analyticsScreenClassOverride = "mobile_redeem"

                popup.show(activity.supportFragmentManager, "IcPromoIsRedeemed")
            }
        }
        // Checked apart from the message, so a review can be requested with or without the success
        // popup.
        if (response.body()?.firstOrNull()?.showInAppRating == true) {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            // requestReviewFlow completes asynchronously; the flow is launched only when the
            // request succeeds, and the flow's own completion result is ignored.
            request.addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    val flow = manager.launchReviewFlow(activity, request.result)
                    flow.addOnCompleteListener { task -> }
                }
            }
        }
    }
}
