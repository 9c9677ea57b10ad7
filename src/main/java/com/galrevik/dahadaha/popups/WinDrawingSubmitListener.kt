/*
 * Handles the continue button of PopupWinDrawing. It shows a spinner and logs a confirmed drawing
 * transaction. Once that call returns a non-null result, it sends exactly one prize request: burn
 * code when the fragment has codeData, direct win when isDirectWin is set, and direct collect
 * otherwise. On success, each branch requests a content refresh, logs Firebase events, navigates
 * to a win screen with the first result and dismisses the dialog. Error bodies are parsed into a
 * header and message for a try-again or go-home popup. All input comes from the fragment's fields,
 * read at click time, and from the App.currentApp singleton.
 */
package com.galrevik.dahadaha.popups

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.models.BurnCodeRequest
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.models.DirectCollectRequest
import com.galrevik.dahadaha.models.LogDrawingTransactionsRequest
import com.galrevik.dahadaha.models.PromotionDirectWinRequest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.screens.BaseActivity
import com.squareup.moshi.Types

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * The dialog's fields are read inside onClick, not when the listener is built, so values set on
 * the fragment after onResume still take effect.
 */
class WinDrawingSubmitListener(private val fragment: PopupWinDrawing) : View.OnClickListener {
    override fun onClick(v: View?) {
        val logDrawingRequestObject = LogDrawingTransactionsRequest()
        // The spinner stays visible across both chained requests; the handlers of the second
        // request are the ones that hide it.
        fragment.requireView().findViewById<ProgressBar>(R.id.winDrawing_submitLoading).visibility =
            View.VISIBLE

        logDrawingRequestObject.cdsuuid = App.currentApp.currentConsumer?.cdsuuid
        logDrawingRequestObject.confirmed = true
        // Every click logs a confirmed drawing; a missing pincode goes out as an empty string.
        logDrawingRequestObject.pincode = fragment.givenPincode ?: ""

        // Example: promData with promotionID 7 logs 7 even if promoID is 3; with no promData or a
        // null id, promoID is used, and it may itself be null.
        logDrawingRequestObject.promotionId = if (fragment.promData?.promotionID != null) {
            fragment.promData?.promotionID
        } else {
            fragment.promoID
        }
        // The drawing is logged first, and only a non-null result leads to the burn, direct-win or
        // collect call, so the transaction is recorded before any prize request goes out.
        val logDrawingRequest = ApiClient.shared.logDrawingTransActions(logDrawingRequestObject)
        logDrawingRequest.enqueue(object : ApiCallback<ResponseBody>() {
            override fun onResult(response: Response<ResponseBody>?) {
                // A null result shows the general error with only an OK button, and no second
                // request is sent.
                if (response == null) {
                    val popup = Popup()
                    popup.iconId = R.drawable.popup_icon_error
                    popup.title = App.currentApp.currentActivity!!.getString(R.string.error_title_general)
                    popup.message = App.currentApp.currentActivity!!.getString(R.string.error_message_general)
                    popup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.ok)
                    popup.secondaryButton = ""
                    popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
                    return
                }
                // Copied into a local so the smart cast holds, because codeData is a mutable var
                // on the fragment.
                val codeData = fragment.codeData
                if (codeData != null) {
                    // Flow label and configuration come from the checked code and the consumer id
                    // from the app; the OTP becomes the token, empty if null.
                    val burnRequestObject = BurnCodeRequest()
                    burnRequestObject.flowLabel = codeData.flowLabel
                    burnRequestObject.configurationID = codeData.configurationID

                    burnRequestObject.cdsuuid = App.currentApp.currentConsumer?.cdsuuid
                    burnRequestObject.pincode = fragment.givenPincode
                    burnRequestObject.token = fragment.otpPincode ?: ""

                    val burnRequest = ApiClient.shared.burnCode(burnRequestObject)

                    burnRequest.enqueue(object : ApiCallback<List<BurnCodeResponse>>() {
                        override fun onFailure(call: Call<List<BurnCodeResponse>>, t: Throwable) {
                            Log.e("", "")
                            // Uses ?. lookups because the dialog may already have no view, then
                            // passes control to the base failure handling.
                            fragment.view?.findViewById<ProgressBar>(R.id.winDrawing_submitLoading)?.visibility =
                                View.GONE
                            super.onFailure(call, t)
                        }

                        override fun onResult(response: Response<List<BurnCodeResponse>>?) {
                            if (response == null) return
                            // A null body or an empty list leaves firstResponse null, and every
                            // analytics value below then takes its null form.
                            val firstResponse = response.body()?.firstOrNull()
                            // analytics hook - code submitted
                            (fragment.activity as? BaseActivity)?.firebaseAnalytics?.let {
                                val bundle = Bundle().apply {
                                    putString(
                                        "promo_id",
                                        firstResponse?.winResult?.firstOrNull()?.promotionID.toString()
                                    )
                                    putString(
                                        "promo_name",
                                        firstResponse?.winResult?.firstOrNull()?.promotionName.toString()
                                    )
                                }
                                it.logEvent("code_submit", bundle)
                            }
                            // analytics hook - win
                            (fragment.activity as? BaseActivity)?.firebaseAnalytics?.let {
                                val bundle = Bundle().apply {
                                    putString(
                                        "promo_id",
                                        "${firstResponse?.winResult?.firstOrNull()?.promotionID ?: "-1"}"
                                    )
                                    putString(
                                        "promo_name",
                                        "${firstResponse?.winResult?.firstOrNull()?.promotionName ?: ""}"
                                    )
                                    putString(
                                        "prize_id",
                                        "${firstResponse?.winResult?.firstOrNull()?.prizeId ?: ""}"
                                    )
                                    putString(
                                        "prize_type",
                                        "${firstResponse?.winResult?.firstOrNull()?.prizeTypeName ?: ""}"
                                    )
                                    putString(
                                        "prize_type_id",
                                        "${firstResponse?.winResult?.firstOrNull()?.prizeTypeID ?: "-1"}"
                                    )
                                    putString(
                                        "voucher_id",
                                        "${firstResponse?.winResult?.firstOrNull()?.voucher ?: ""}"
                                    )
                                }
                                it.logEvent("promo_win",
                                    bundle)
                            }
                            // The AppsFlyer events need both a win result and a context from the
                            // dialog. Here achievement-unlocked runs before level-achieved, the
                            // reverse of the direct-win path.
                            firstResponse?.winResult?.firstOrNull()?.let { voucher ->
                                fragment.context?.let { ctx ->
                                    EventHelper.sendAppsFlyerAchievementUnlockedEvent(ctx, voucher)
                                    EventHelper.sendAppsFlyerLevelAchieved(ctx, voucher)
                                }
                            }
                            // The spinner is hidden only after both analytics events and the
                            // AppsFlyer events have run. A dialog closed meanwhile has none.
                            fragment.view?.findViewById<ProgressBar>(R.id.winDrawing_submitLoading)?.visibility =
                                View.GONE
                            // The refresh is requested whether or not a win result came back.
                            App.currentApp.setContentNeedRefresh()

                            // "PromotionDetailScreen" is passed as the origin here, whereas the
                            // direct-win path passes null. Without a win result no screen opens
                            // and the dialog just closes.
                            firstResponse?.winResult?.firstOrNull()?.let {
                                App.currentApp.navigateToWinCodeScreen(
                                    it,
                                    App.currentApp.packageName,
                                    "PromotionDetailScreen",true
                                )
                            }
                            // Every non-null result ends here, after navigation has been
                            // requested.
                            fragment.dismiss()

                        } // on result

                        override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>>) {
                            // requireView throws if the dialog has no view, and this handler has
                            // no try block around it, unlike the direct-win and collect handlers.
                            fragment.requireView().findViewById<ProgressBar>(R.id.winDrawing_submitLoading).visibility =
                                View.GONE
                            // string() reads the error body; the result is null when the response
                            // carries none.
                            val errorBody = response.errorBody()?.string()
                            // Builds the List<BurnCodeResponse> type Moshi needs, since a generic
                            // list cannot be named by a class literal.
                            val type = Types.newParameterizedType(
                                MutableList::class.java,
                                BurnCodeResponse::class.java
                            )
                            // runCatching turns any parse exception into null. A missing or
                            // malformed body then yields a popup with an empty title and message
                            // rather than a crash.
                            val errorResponse =
                                kotlin.runCatching<List<BurnCodeResponse>?> {
                                    App.currentApp.moshi.adapter<List<BurnCodeResponse>>(
                                        type
                                    ).fromJson(errorBody ?: "")
                                }.getOrNull()
                            // Only the first element's header and error are shown; any further
                            // entries are ignored.
                            val parsedResponse = errorResponse?.firstOrNull()

                            val errorHeader = parsedResponse?.header ?: ""
                            val errorMessage = parsedResponse?.error ?: ""

                            val popup = Popup()
                            popup.iconId = R.drawable.popup_icon_error
                            popup.title = errorHeader
                            popup.message = errorMessage
                            popup.primaryButton =
                                App.currentApp.currentActivity!!.getString(R.string.try_again)
                            // Try again only closes the popup, and the dialog stays open so
                            // continue can be pressed again.
                            popup.primaryButtonListener = {
                                popup.dismiss()

                            }
                            popup.secondaryButton =
                                App.currentApp.currentActivity!!.getString(R.string.go_back_home)
                            // Go back home sets RESULT_CODE_FINISH_MODE on the current activity,
                            // finishes it, then closes the popup.
                            popup.secondaryButtonListener = {
                                App.currentApp.currentActivity!!.setResult(App.RESULT_CODE_FINISH_MODE)
                                App.currentApp.currentActivity!!.finish()
                                popup.dismiss()
                            }
                            // analytics hook - code submit error popup
                            popup.analyticsScreenName = "code_entry_error"
                            // Only the burn branch tags its error popup for analytics; the
                            // direct-win and collect popups set no screen name.
                            popup.analyticsScreenClassOverride = "code_submit"
                            popup.show(
                                App.currentApp.currentActivity!!.supportFragmentManager,
                                "Error"
                            )

                        } // on error
                    })
                } else if(fragment.isDirectWin) {
                    // Direct win is taken when there is no checked code and isDirectWin is set.
                    // The ids come from promData or the consumer and fall back to empty strings,
                    // while token and comment are passed as they are, possibly null.
                    val promDirectWinRequestObject = PromotionDirectWinRequest()
                    promDirectWinRequestObject.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
                    promDirectWinRequestObject.configurationID = fragment.promData?.configurationID ?: ""
                    promDirectWinRequestObject.flowLabel = fragment.promData?.flowLabel ?: ""
                    promDirectWinRequestObject.token = fragment.otpPincode
                    promDirectWinRequestObject.comment = fragment.commentText

                    val directWinRequest = ApiClient.shared.directWin(promDirectWinRequestObject)
                    directWinRequest.enqueue(object : ApiCallback<List<BurnCodeResponse>>() {
                        override fun onFailure(call: Call<List<BurnCodeResponse>>, t: Throwable) {
                            try {
                                // requireView throws when the dialog has no view, so the lookup is
                                // wrapped and the base failure handling still runs.
                                fragment.requireView().findViewById<ProgressBar>(R.id.winDrawing_submitLoading).visibility =
                                    View.GONE
                            }catch (e: Exception){}
                            super.onFailure(call, t)
                        }

                        override fun onResult(response: Response<List<BurnCodeResponse>>?) {
                            // The whole handler is wrapped. Any exception, including from the !!
                            // lookups on currentActivity, ends it with the general error. A dialog
                            // closed meanwhile has no view, and its win still shows.
                            try {
                                fragment.view?.findViewById<ProgressBar>(R.id.winDrawing_submitLoading)?.visibility =
                                    View.GONE
                                // The spinner is hidden before this check, so a null result still
                                // clears it and then does nothing else.
                                if (response == null) return
                                // The refresh is requested before the win check, so it also
                                // happens when the error popup follows.
                                App.currentApp.setContentNeedRefresh()
                                val firstResponse = response.body()?.firstOrNull()
                                // Success needs a first response that holds a first win result; an
                                // empty list or a missing winResult leads to the general error
                                // popup.
                                if (firstResponse != null && firstResponse.winResult?.firstOrNull() != null) {
                                    // Navigation is requested before the analytics here, whereas
                                    // the burn path logs its events first.
                                    App.currentApp.navigateToWinCodeScreen(
                                        firstResponse.winResult?.firstOrNull()!!,
                                        App.currentApp.packageName,
                                        null,true
                                    )

                                     // analytics hook - win
                                    firstResponse.winResult?.firstOrNull()?.let { reward ->
                                        (fragment.activity as? BaseActivity)?.firebaseAnalytics?.let {
                                            val bundle = Bundle().apply {
                                                putString(
                                                    "promo_id",
                                                    "${reward.promotionID ?: "-1"}"
                                                )
                                                putString(
                                                    "promo_name",
                                                    "${reward.promotionName ?: ""}"
                                                )
                                                putString(
                                                    "prize_id",
                                                    "${reward.prizeId ?: ""}"
                                                )
                                                putString(
                                                    "prize_type",
                                                    "${reward.prizeTypeName ?: ""}"
                                                )
                                                putString(
                                                    "prize_type_id",
                                                    "${reward.prizeTypeID ?: "-1"}"
                                                )
                                                putString(
                                                    "voucher_id",
                                                    "${reward.voucher ?: ""}"
                                                )
                                            }
                                            it.logEvent("promo_win", bundle)
                                        }
                                    }

                                     // analytics hook - code submitted
                                    firstResponse.winResult?.firstOrNull()?.let { reward ->
                                        (fragment.activity as? BaseActivity)?.firebaseAnalytics?.let {
                                            val bundle = Bundle().apply {
                                                putString(
                                                    "promo_id",
                                                    "${reward.promotionID}"
                                                )
                                                putString(
                                                    "promo_name",
                                                    "${reward.promotionName}"
                                                )
                                            }
                                            it.logEvent("code_submit",
                                                bundle)
                                        }
                                    }

                                    // Here level-achieved runs before achievement-unlocked.
                                    firstResponse.winResult?.firstOrNull()?.let { voucher ->
                                        fragment.context?.let { ctx ->
                                            EventHelper.sendAppsFlyerLevelAchieved(ctx, voucher)
                                            EventHelper.sendAppsFlyerAchievementUnlockedEvent(
                                                ctx,
                                                voucher
                                            )
                                        }
                                    }
                                    // Dismissed only on success; the error popup leaves the dialog
                                    // open.
                                    fragment.dismiss()
                                } else {
                                    val popup = Popup()
                                    popup.iconId = R.drawable.popup_icon_error
                                    popup.title = App.currentApp.currentActivity!!.getString(R.string.error_title_general)
                                    popup.message = App.currentApp.currentActivity!!.getString(R.string.error_message_general)
                                    popup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.try_again)
                                    popup.secondaryButton = App.currentApp.currentActivity!!.getString(R.string.go_back_home)
                                    // The go-home action uses ?. on the activity, so a missing
                                    // activity just skips the result and finish, and the popup is
                                    // still dismissed.
                                    popup.secondaryButtonListener = {
                                        App.currentApp.currentActivity?.setResult(App.RESULT_CODE_FINISH_MODE)
                                        App.currentApp.currentActivity?.finish()
                                        popup.dismiss()
                                    }
                                    popup.show(
                                        App.currentApp.currentActivity!!.supportFragmentManager,
                                        "Error"
                                    )
                                }
                            }catch (e: Exception){
                                // Builds its text from the application's strings rather than
                                // currentActivity, so a missing activity does not stop this popup.
                                Popup.showErrorPopup(App.currentApp.getString(R.string.error_title_general),
                                    App.currentApp.getString(R.string.error_message_general))
                            }

                        } // finish on result

                        override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>>) {
                            // Everything is wrapped; any exception, for example from requireView
                            // with no view or a null currentActivity, is caught, and then no popup
                            // is shown.
                            try {
                                fragment.requireView().findViewById<ProgressBar>(R.id.winDrawing_submitLoading).visibility =
                                    View.GONE
                                val errorBody = response.errorBody()?.string()
                                val type = Types.newParameterizedType(
                                    MutableList::class.java,
                                    BurnCodeResponse::class.java
                                )
                                // Same parsing as in the burn branch: any failure becomes null,
                                // and the popup text falls back to empty strings.
                                val errorResponse =
                                    kotlin.runCatching<List<BurnCodeResponse>?> {
                                        App.currentApp.moshi.adapter<List<BurnCodeResponse>>(
                                            type
                                        ).fromJson(errorBody ?: "")
                                    }.getOrNull()
                                val parsedResponse = errorResponse?.firstOrNull()

                                val errorHeader = parsedResponse?.header ?: ""
                                val errorMessage = parsedResponse?.error ?: ""

                                val popup = Popup()
                                popup.iconId = R.drawable.popup_icon_error
                                popup.title = errorHeader
                                popup.message = errorMessage
                                popup.primaryButton =
                                    App.currentApp.currentActivity!!.getString(R.string.try_again)
                                popup.primaryButtonListener = {
                                    popup.dismiss()

                                }
                                popup.secondaryButton =
                                    App.currentApp.currentActivity!!.getString(R.string.go_back_home)
                                // Finishes the current activity with RESULT_CODE_FINISH_MODE, as
                                // in the other branches.
                                popup.secondaryButtonListener = {
                                    App.currentApp.currentActivity!!.setResult(App.RESULT_CODE_FINISH_MODE)
                                    App.currentApp.currentActivity!!.finish()
                                    popup.dismiss()
                                }
                                popup.show(
                                    App.currentApp.currentActivity!!.supportFragmentManager,
                                    "Error"
                                )
                            }catch (e: Exception){}

                        } // Finish on error
                    })
                } else {
                    // Direct collect is the remaining case, with no checked code and isDirectWin
                    // false. It adds currencyID and sends no token or comment.
                    val collectRequestObject = DirectCollectRequest()
                    collectRequestObject.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
                    collectRequestObject.configurationID = fragment.promData?.configurationID ?: ""
                    collectRequestObject.currencyID = fragment.promData?.currencyID ?: ""
                    collectRequestObject.flowLabel = fragment.promData?.flowLabel ?: ""

                    val collectRequest = ApiClient.shared.directCollect(collectRequestObject)

                    collectRequest.enqueue(object : ApiCallback<List<BurnCodeResponse>>() {
                        override fun onFailure(call: Call<List<BurnCodeResponse>>, t: Throwable) {
                            try {
                                fragment.requireView().findViewById<ProgressBar>(R.id.winDrawing_submitLoading).visibility =
                                    View.GONE
                            }catch (e: Exception){}
                            super.onFailure(call, t)
                        }

                        override fun onResult(response: Response<List<BurnCodeResponse>>?) {
                            // Any exception ends it with the general error; a dialog closed
                            // meanwhile has no view, and the collection still shows.
                            try {
                                fragment.view?.findViewById<ProgressBar>(R.id.winDrawing_submitLoading)?.visibility =
                                    View.GONE
                                // As in direct win, the spinner is already hidden when a null
                                // result returns here.
                                if (response == null) return
                                App.currentApp.setContentNeedRefresh()
                                val firstResponse = response.body()?.firstOrNull()
                                // Success here needs a collectionResult instead of a winResult.
                                if (firstResponse != null && firstResponse.collectionResult?.firstOrNull() != null) {
                                    val firstResult = firstResponse.collectionResult?.firstOrNull()
                                    // The first result is tagged as a Collection before it goes to
                                    // navigateToWinScreen; the other two branches call
                                    // navigateToWinCodeScreen instead.
                                    firstResult?.dataType =
                                        VoucherData.DataType.Collection
                                    App.currentApp.navigateToWinScreen(
                                        firstResult!!,
                                        App.currentApp.packageName,
                                        null,true
                                    )

                                    // analytics hook - points
                                    firstResult?.let { points ->
                                        (fragment.activity as? BaseActivity)?.firebaseAnalytics?.let {
                                            // points_win: a missing amount becomes -1 through
                                            // putInt, and toString turns a null id or name into
                                            // "null". Example: amount 50 and promotionID 12 log
                                            // points_earned 50 and promo_id "12".
                                            val bundle = Bundle().apply {
                                                putString(
                                                    "promo_type",
                                                    "points"
                                                )
                                                putInt(
                                                    "points_earned",
                                                    points.amount ?: -1
                                                )
                                                putString(
                                                    "promo_id",
                                                    points.promotionID.toString()
                                                )
                                                putString(
                                                    "promo_name",
                                                    points.promotionName.toString(),
                                                )
                                            }
                                            it.logEvent("points_win", bundle)
                                        }
                                    }

                                    // analytics hook - code submitted
                                    firstResult?.let { reward ->
                                        (fragment.activity as? BaseActivity)?.firebaseAnalytics?.let {
                                            // code_submit is logged after points_win here, with
                                            // raw values templated, so null becomes "null".
                                            val bundle = Bundle().apply {
                                                putString(
                                                    "promo_id",
                                                    "${reward.promotionID}"
                                                )
                                                putString(
                                                    "promo_name",
                                                    "${reward.promotionName}"
                                                )
                                            }
                                            it.logEvent("code_submit",
                                                bundle)
                                        }
                                    }
                                    // Dismissed only after a collection result; otherwise the
                                    // general error popup shows over the open dialog.
                                    fragment.dismiss()
                                } else {
                                    val popup = Popup()
                                    popup.iconId = R.drawable.popup_icon_error
                                    popup.title = App.currentApp.currentActivity!!.getString(R.string.error_title_general)
                                    popup.message = App.currentApp.currentActivity!!.getString(R.string.error_message_general)
                                    popup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.try_again)
                                    popup.secondaryButton = App.currentApp.currentActivity!!.getString(R.string.go_back_home)
                                    popup.secondaryButtonListener = {
                                        App.currentApp.currentActivity?.setResult(App.RESULT_CODE_FINISH_MODE)
                                        App.currentApp.currentActivity?.finish()
                                        popup.dismiss()
                                    }
                                    popup.show(
                                        App.currentApp.currentActivity!!.supportFragmentManager,
                                        "Error"
                                    )
                                }
                            }catch (e: Exception){
                                // Any exception in the handler above ends here with the general
                                // error built from application strings.
                                Popup.showErrorPopup(App.currentApp.getString(R.string.error_title_general),
                                    App.currentApp.getString(R.string.error_message_general))
                            }

                        } // finish on result

                        override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>>) {
                            // Wrapped like the direct-win handler, so an exception from
                            // requireView or currentActivity skips the popup.
                            try {
                                fragment.requireView().findViewById<ProgressBar>(R.id.winDrawing_submitLoading).visibility =
                                    View.GONE
                                val errorBody = response.errorBody()?.string()
                                val type = Types.newParameterizedType(
                                    MutableList::class.java,
                                    BurnCodeResponse::class.java
                                )
                                val errorResponse =
                                    kotlin.runCatching<List<BurnCodeResponse>?> {
                                        App.currentApp.moshi.adapter<List<BurnCodeResponse>>(
                                            type
                                        ).fromJson(errorBody ?: "")
                                    }.getOrNull()
                                val parsedResponse = errorResponse?.firstOrNull()

                                val errorHeader = parsedResponse?.header ?: ""
                                val errorMessage = parsedResponse?.error ?: ""

                                val popup = Popup()
                                popup.iconId = R.drawable.popup_icon_error
                                popup.title = errorHeader
                                popup.message = errorMessage
                                popup.primaryButton =
                                    App.currentApp.currentActivity!!.getString(R.string.try_again)
                                popup.primaryButtonListener = {
                                    popup.dismiss()

                                }
                                popup.secondaryButton =
                                    App.currentApp.currentActivity!!.getString(R.string.go_back_home)
                                popup.secondaryButtonListener = {
                                    App.currentApp.currentActivity!!.setResult(App.RESULT_CODE_FINISH_MODE)
                                    App.currentApp.currentActivity!!.finish()
                                    popup.dismiss()
                                }
                                popup.show(
                                    App.currentApp.currentActivity!!.supportFragmentManager,
                                    "Error"
                                )
                            }catch (e: Exception){}

                            // Only this branch also calls the base showErrorMessageFor, after its
                            // own popup or after a caught exception.
                            super.showErrorMessageFor(response)
                        } // Finish on error
                    })
                }
            } // on result
        })
    }
}
