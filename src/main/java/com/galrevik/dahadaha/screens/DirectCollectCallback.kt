/*
 * Handles the reply to the direct-collect request sent by OtpActivity.directCollect. Each handler
 * hides the submit spinner and re-enables input on the activity. It then passes the first
 * collection entry, tagged as a Collection, to handleVoucherResult, shows the activity's generic
 * error popup, or builds a popup from the server's error body. Every handler body sits in a
 * try/catch that swallows exceptions, so a failure part-way keeps whatever UI state was already
 * reached.
 */
package com.galrevik.dahadaha.screens

import android.view.View
import android.widget.ProgressBar
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.Popup
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response

class DirectCollectCallback(val activity: OtpActivity) : ApiCallback<List<BurnCodeResponse>?>() {

    /**
     * A transport failure shows OtpActivity.showError, whose texts come from string resources
     * rather than from the server.
     */
    override fun onFailure(call: Call<List<BurnCodeResponse>?>, t: Throwable) {
        try {
            activity.enableInteraction()
            activity.findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.GONE
            activity.showError()
        } catch (exception: Exception) {
        }
    }

    override fun onResult(response: Response<List<BurnCodeResponse>?>?) {
        try {
            activity.findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.GONE
            activity.enableInteraction()

            // A null response returns without any popup, leaving the user on the code screen with
            // input enabled.
            if (response == null) {
                // Something went wrong
                return
            }

            App.currentApp.setContentNeedRefresh()

            val burnCodeResponse = response.body()?.firstOrNull()
            // Only the first element's first collection entry is used; setting its dataType sends
            // it down handleVoucherResult's Collection branch, where totalCapAmount and
            // currencyType pick the next screen.
            val codeResult = burnCodeResponse?.collectionResult?.firstOrNull()?.apply {
                dataType = VoucherData.DataType.Collection
            }

            // A missing entry, including an empty body, shows the generic error popup, after the
            // content refresh has already been requested.
            if (codeResult != null) {
                activity.handleVoucherResult(codeResult)
                return
            } else {
                activity.showError()
            }
        } catch (exception: Exception) {

        }
    }

    override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>?>) {
        try {

            activity.enableInteraction()

            activity.findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.GONE
            val jsonString = response.errorBody()?.string()
            // A parse failure of the error body leaves the header and message empty rather than
            // aborting the popup.
            val burnCodeResponse = runCatching {
                App.currentApp.moshi.adapter<List<BurnCodeResponse?>?>(Types.newParameterizedType(MutableList::class.java, BurnCodeResponse::class.java)).fromJson(jsonString ?: "")
            }.getOrNull()?.firstOrNull()
            val header = burnCodeResponse?.header ?: ""
            val subheader = burnCodeResponse?.error ?: ""
            val popup =
                Popup().apply {
                    iconId = R.drawable.popup_icon_error
                    title = header
                    message = subheader
                    // Texts and, below, the popup's host come from the stored activity, not from
                    // App.currentApp.currentActivity as in BurnCodeCallback.
                    primaryButton = this@DirectCollectCallback.activity.getString(R.string.try_again)
                    // Try again only dismisses the popup so the code can be resubmitted; go back
                    // home finishes the activity with RESULT_CODE_FINISH_MODE without dismissing
                    // the popup itself.
                    primaryButtonListener = DirectCollectDismissAction(this)
                    secondaryButton = this@DirectCollectCallback.activity.getString(R.string.go_back_home)
                    secondaryButtonListener = object : (View) -> Unit {
                        override fun invoke(view: View) {
                            this@DirectCollectCallback.activity.setResult(App.RESULT_CODE_FINISH_MODE)
                            this@DirectCollectCallback.activity.finish()
                        }
                    }
                }
            popup.show(activity.supportFragmentManager, "Error")
        } catch (exception: Exception) {
        }
    }
}
