/*
 * Shows a prize's details in a dialog and lets the user buy the prize through the API. Callers set
 * data, configurationID and promotionName before showing it. onViewCreated fills the image and
 * texts from data and wires both buttons, and onResume logs analytics and sizes the window each
 * time the dialog resumes. A primary click shows the spinner, blocks interaction and enqueues the
 * buy request. Each callback path first restores the UI, then either finishes the activity and
 * routes home on success, or shows a Popup describing the error.
 */
package com.galrevik.dahadaha.popups

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.models.PrizeBuyRequest
import com.galrevik.dahadaha.models.PrizeData
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.screens.BaseActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.joooonho.SelectableRoundedImageView
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response

class PopupPrize : DialogFragment() {

    /**
     * Read in onViewCreated and again when the primary button is tapped; if it is null, the title
     * and message are empty and the request carries a null prize ID.
     */
    var data: PrizeData? = null
    /**
     * This is copied into the request only at click time, so a value assigned after the view is
     * built is still sent.
     */
    var configurationID: String? = null
    var promotionName: String? = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.popup_prize, container, false)
    }

    override fun onResume() {
        super.onResume()
        (activity as? BaseActivity)?.firebaseAnalytics?.apply {
            val screenBundle = Bundle()
            screenBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "gift_detail")
            screenBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "gift_detail")
            logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, screenBundle)
        }
        (activity as? BaseActivity)?.firebaseAnalytics?.apply {
            val bundle = Bundle()
            bundle.putString("promo_name", promotionName)
            bundle.putString("promo_type", "points")
            logEvent("view_prize", bundle)
        }
        // Point starts at 0,0 and keeps that value if no window manager is available, which would
        // give a width of 0. Otherwise a 1080 px wide display gives (1080 * 0.9).toInt() = 972 px.
        val point = Point()
        dialog?.window?.apply {
            windowManager?.defaultDisplay?.getSize(point)
            setLayout((point.x * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A 200 by 200 bitmap made from gray75 serves as the placeholder while the image loads.
        Glide.with(this@PopupPrize)
            .load(data?.imgUrl)
            .placeholder(Utils.colorToBitmap(R.color.gray75, 200, 200))
            .into(requireView().findViewById(R.id.prizePopup_imageView) as SelectableRoundedImageView)
        (requireView().findViewById(R.id.prizePopup_title) as AppCompatTextView).text = data?.shortDescription ?: ""
        (requireView().findViewById(R.id.prizePopup_message) as AppCompatTextView).text = data?.redeemDescription ?: ""

        // Tapping the primary button starts a purchase; the spinner and blocked interaction stay
        // until one of the three callbacks below runs.
        requireView().findViewById<View>(R.id.prizePopup_primaryButton).setOnClickListener {
            (requireView().findViewById(R.id.prizePopup_loading) as ProgressBar).visibility = View.VISIBLE
            (activity as? BaseActivity)?.disableInteraction()
            val request = PrizeBuyRequest().apply {
                this.configurationID = this@PopupPrize.configurationID
                this.prizeID = data?.prizeId
                // The CDSUUID is read from the app when the button is tapped, not when the dialog
                // is created.
                this.cdsuuid = App.currentApp.webViewCDSUUID
            }
            // The call is asynchronous, and ApiCallback decides which override runs; all three
            // begin by hiding the spinner and re-enabling interaction.
            ApiClient.shared.buyPrize(request).enqueue(object : ApiCallback<List<VoucherData>>() {
                override fun onResult(response: Response<List<VoucherData>>?) {
                    // requireView throws once this dialog's view is gone; the empty catch then
                    // silently skips the rest of the handler.
                    try {
                        (requireView().findViewById(R.id.prizePopup_loading) as ProgressBar).visibility = View.GONE
                        (activity as? BaseActivity)?.enableInteraction()
                        // Only the first voucher counts; a body that is not a list, is empty or is
                        // null yields null.
                        val voucherData = (response?.body() as? List<*>)?.firstOrNull() as? VoucherData

                        // A null response ends here, after the UI is restored, and shows no popup.
                        response ?: return

                        if (voucherData != null) {
                            if (voucherData.showInAppRating == true) App.currentApp.setLaunchReviewFlow()
                            // The result code must be set before finish so the calling activity
                            // receives 2.
                            App.currentApp.currentActivity!!.setResult(2)
                            App.currentApp.currentActivity!!.finish()
                            App.currentApp.setContentNeedRefresh()
                            App.currentApp.setWalletShow()
                            App.currentApp.navigateBackHome(null, App.currentApp.packageName, null, true)
                        } else {
                            val errorMessage = App.currentApp.currentActivity!!.getString(R.string.error_message_general)
                            val popup = Popup()
                            popup.iconId = R.drawable.popup_icon_error
                            popup.title =
                                App.currentApp.currentActivity!!.getString(R.string.error_title_general)
                            popup.message = errorMessage
                            popup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.ok)
                            popup.primaryButtonListener = {
                                popup.dismiss()
                            }
                            popup.secondaryButton =
                                App.currentApp.currentActivity!!.getString(R.string.go_back_home)
                            popup.secondaryButtonListener = {
                                App.currentApp.currentActivity?.finish()
                            }
                            popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
                        }
                    } catch (exception: Exception) {
                    }
                }

                override fun showErrorMessageFor(response: Response<List<VoucherData>>) {
                    try {
                        (requireView().findViewById(R.id.prizePopup_loading) as ProgressBar).visibility = View.GONE
                        (activity as? BaseActivity)?.enableInteraction()
                        // The error body is read once here; a missing body becomes null.
                        val jsonError = response.errorBody()?.string()
                        // The body is expected to be a JSON list, and only its first element is
                        // used. A null body is parsed as an empty string, and any parse failure is
                        // caught and gives null.
                        val errorResponse: BurnCodeResponse? =
                            try {
                                val listType =
                                    Types.newParameterizedType(
                                        MutableList::class.java,
                                        BurnCodeResponse::class.java
                                    )
                                val adapter =
                                    App.currentApp.moshi.adapter<List<BurnCodeResponse>>(listType)
                                adapter.fromJson(jsonError ?: "")?.firstOrNull()
                            } catch (throwable: Throwable) {
                                null
                            }

                        // With no parsed error, the message shown is empty.
                        val errorMessage = errorResponse?.error ?: ""
                        // The code is compared as the string "403"; any other code, including a
                        // null errorResponse, falls through to the insufficient-amount popup.
                        if (errorResponse?.errorCode == "403") {
                            val popup = Popup()
                            popup.iconId = R.drawable.popup_icon_info
                            popup.title = App.currentApp.currentActivity!!.getString(R.string.error_message_title_403)
                            popup.message = errorMessage
                            popup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.error_message_403)
                            // This closes the prize dialog, not the error popup that is showing.
                            popup.primaryButtonListener = {
                                this@PopupPrize.dismiss()
                            }
                            popup.secondaryButton = App.currentApp.currentActivity!!.getString(R.string.ok)
                            // The shared listener finishes the current activity rather than only
                            // dismissing.
                            popup.secondaryButtonListener = FinishActivityListener.forForbidden
                            popup.show(
                                App.currentApp.currentActivity!!.supportFragmentManager,
                                "PrizeAmount"
                            )
                        } else {
                            val popup = Popup()
                            popup.iconId = R.drawable.popup_icon_info
                            // The insufficient-amount popup deliberately shows no title, only the
                            // server's message.
                            popup.title = ""
                            popup.message = errorMessage
                            popup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.prize_scant_amount_primary)
                            popup.primaryButtonListener = {
                                this@PopupPrize.dismiss()
                            }
                            popup.secondaryButton = App.currentApp.currentActivity!!.getString(R.string.prize_scant_amount_secondary)
                            popup.secondaryButtonListener = FinishActivityListener.forScantAmount
                            popup.show(
                                App.currentApp.currentActivity!!.supportFragmentManager,
                                "PrizeAmount"
                            )
                        }
                    } catch (exception: Exception) {
                    }
                }

                // A transport failure only restores the UI; no message is shown and the prize
                // dialog stays open.
                override fun onFailure(call: Call<List<VoucherData>>, t: Throwable) {
                    try {
                        (requireView().findViewById(R.id.prizePopup_loading) as ProgressBar).visibility = View.GONE
                        (activity as? BaseActivity)?.enableInteraction()
                    } catch (exception: Exception) {
                    }
                }
            })
        }
        // Closes the dialog without sending any request.
        requireView().findViewById<View>(R.id.prizePopup_secondaryButton).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
