/*
 * Shows the current consumer's phone number and asks them to confirm it. On confirmation, it sends
 * a verification request and opens the one-time-code screen. The public fields are only read when
 * a successful response arrives, so they must be set before the primary button is pressed. The
 * click disables the host activity's interaction and shows a spinner. Each of the three callback
 * paths undoes both before it branches. Only a success dismisses this popup; errors stack a new
 * popup on top of it.
 */
package com.galrevik.dahadaha.popups

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment

import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.CheckCodeResponse
import com.galrevik.dahadaha.models.OtpDataResponse
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.VerifyMsisdnRequest
import com.galrevik.dahadaha.screens.BaseActivity
import com.google.gson.Gson

import app.ui.listeners.DismissPopupAction
import app.ui.listeners.FinishCurrentActivityAction
import app.util.CommonHelpers

import retrofit2.Call
import retrofit2.Response

class PopupMsisdn : DialogFragment() {

    /**
     * The -1 default is sent as is in the request and to the next screen if nothing assigns this
     * field.
     */
    var promotionID: Int = -1
    var promotionTypeID: Int = -1
    var flowLabel: String? = null
    var configurationID: String? = null
    var currencyID: String? = null
    /**
     * This field and checkCodeResponseData are passed on as JSON strings built with Gson, so a
     * null value becomes the text "null".
     */
    var promData: PromotionData? = null
    /**
     * Before navigation, the nullable flags and numbers here fall back to false, 0 or "", so null
     * behaves like the default.
     */
    var promotionIsDrawing: Boolean? = false
    var checkCodeResponseData: CheckCodeResponse? = null
    var promoCode: String? = ""
    var capAmount: Int? = 0
    var isCapCollection: Boolean? = false
    var comingScreen: String? = ""
    var isCommentWin: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.popup_msisdn, container, false)
    }

    override fun onResume() {
        super.onResume()

        // This recomputes the size on every resume, at 90% of the display width: a 1080 px wide
        // display gives a 972 px dialog, with height following the content.
        val sizePoint = Point()
        dialog?.window?.windowManager?.defaultDisplay?.getSize(sizePoint)
        val width = (sizePoint.x * 0.9).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        // A transparent window background leaves only what the inflated layout draws itself.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no msisdn, the message view keeps whatever text the layout gives it.
        val msisdn = App.currentApp.currentConsumer?.msisdn
        if (msisdn != null) {
            val formattedNumber = Utils.formattedNumber(msisdn)
            val messageView: TextView = requireView().findViewById(R.id.msisdnPopup_message)
            // The resource string is formatted with the number first and then parsed as
            // legacy-mode HTML, so markup in the string is rendered, not shown.
            messageView?.text =
                HtmlCompat.fromHtml(
                    requireContext().resources.getString(R.string.msisdn_message, formattedNumber),
                    HtmlCompat.FROM_HTML_MODE_LEGACY,
                )
        }

        val primaryButton: AppCompatButton = requireView().findViewById(R.id.msisdnPopup_primaryButton)
        primaryButton?.setOnClickListener {
            val loadingBar : ProgressBar = requireView().findViewById(R.id.msisdnPopup_loading)
            loadingBar?.visibility = View.VISIBLE
            // The activity is captured once here, and every callback re-enables interaction
            // through this same reference.
            val baseActivity = activity as? BaseActivity
            baseActivity?.disableInteraction()
            val verifyMsisdnRequest = VerifyMsisdnRequest()
            verifyMsisdnRequest.cdsuuid = App.currentApp.webViewCDSUUID
            // The number is read again at click time rather than taken from the message above; a
            // missing one is sent as an empty string.
            verifyMsisdnRequest.msisdn = App.currentApp.currentConsumer?.msisdn ?: ""
            verifyMsisdnRequest.promotionID = this.promotionID
            // The call runs asynchronously, so the popup stays visible with its spinner and
            // interaction blocked until one of the callbacks below runs.
            val call = ApiClient.shared.verifyMsisdn(verifyMsisdnRequest)
            call.enqueue(object : ApiCallback<OtpDataResponse>() {

                override fun onResult(result: Response<OtpDataResponse>?) {
                    // The activity is the one taken at the click: a dismissed popup has none.
                    // requireView() throws once the view is destroyed, so a response arriving
                    // after dismissal re-enables interaction, then ends in the empty catch.
                    try {
                        baseActivity?.enableInteraction()
                        val loadingBar : ProgressBar = requireView().findViewById(R.id.msisdnPopup_loading)
                        loadingBar?.visibility = View.GONE

                        // A null result leaves the popup open with the spinner hidden and no
                        // message.
                        if (result == null) return
                        if (result.body() != null) {
                            App.currentApp.navigateToOtpScreen(
                                configurationID,
                                currencyID,
                                flowLabel,
                                promotionID,
                                promotionTypeID,
                                App.currentApp.packageName,
                                Gson().toJson(promData),
                                promotionIsDrawing ?: false,
                                Gson().toJson(checkCodeResponseData),
                                promoCode ?: "" ,
                                capAmount ?: 0 ,
                                isCapCollection ?: false,
                                comingScreen,
                                isCommentWin
                            )
                            // Dismissal happens only after navigation has been requested, so a
                            // throw inside navigateToOtpScreen leaves this popup showing.
                            dismiss()
                        } else {
                            // This popup is not dismissed on any error path, so the user can press
                            // the primary button again after closing the error popup.
                            showError()
                        }
                    } catch (e: Exception) {}
                }

                override fun onFailure(call: Call<OtpDataResponse>, t: Throwable) {
                    try {
                        // The call is cancelled before the shared error popup is shown, just like
                        // a response with a null body.
                        call.cancel()
                        baseActivity?.enableInteraction()
                        val loadingBar : ProgressBar = requireView().findViewById(R.id.msisdnPopup_loading)
                        loadingBar?.visibility = View.GONE

                        showError()
                    } catch (e: Exception) {}
                }

                override fun showErrorMessageFor(response: Response<OtpDataResponse>) {
                    try {
                        baseActivity?.enableInteraction()
                        val loadingBar : ProgressBar = requireView().findViewById(R.id.msisdnPopup_loading)
                        loadingBar?.visibility = View.GONE

                        // The server's error body is parsed as the same response type to get a
                        // header and message. A missing body, malformed JSON or a parse exception
                        // all yield null, so both texts become empty.
                        val responseString = response.errorBody()?.string()
                        val errorResponse = runCatching {
                            App.currentApp.moshi.adapter(OtpDataResponse::class.java).fromJson(responseString ?: "")
                        }.getOrNull()
                        val header = errorResponse?.header ?: ""
                        val error = errorResponse?.error ?: ""
                        val errorPopup = Popup()
                        errorPopup.iconId = R.drawable.popup_icon_error
                        errorPopup.title = header
                        errorPopup.message = error
                        // Unlike the generic error, going back here sets the finish-mode result
                        // and finishes the current activity, not just this popup.
                        errorPopup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.go_back)
                        errorPopup.primaryButtonListener = {
                            CommonHelpers.setCurrentActivityResult(App, App.RESULT_CODE_FINISH_MODE)
                            CommonHelpers.finishCurrentActivity(App)
                        }
                        // An empty secondary label is the only secondary-button setting this popup
                        // gets, and no listener is attached.
                        errorPopup.secondaryButton = ""
                        errorPopup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
                    } catch (e: Exception) {}
                }
            })
        }

        val secondaryButton: AppCompatButton = requireView().findViewById(R.id.msisdnPopup_secondaryButton)
        secondaryButton?.setOnClickListener {
            // This closes the popup without sending a request and without touching the stored
            // fields.
            dismiss()
        }
    }

    /**
     * This is a generic error with local strings. "Go back" closes only this popup, while the
     * secondary button finishes the current activity with the finish-mode result. With no current
     * activity, the !! throws, and the callers' catch blocks absorb it.
     */
    private fun showError() {
        val popup = CommonHelpers.createPopupWithIcon(R.drawable.popup_icon_error)
        popup.title = App.currentApp.currentActivity!!.getString(R.string.msisdn_error_title)
        popup.message = App.currentApp.currentActivity!!.getString(R.string.msisdn_error_message)
        popup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.go_back)
        popup.primaryButtonListener = DismissPopupAction(popup)
        popup.secondaryButton = App.currentApp.currentActivity!!.getString(R.string.go_back_home)
        popup.secondaryButtonListener = FinishCurrentActivityAction
        popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
    }
}
