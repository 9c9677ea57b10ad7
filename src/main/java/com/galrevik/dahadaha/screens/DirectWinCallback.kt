/*
 * Handles the reply to the request sent by OtpActivity.directWin, in the same way as
 * DirectCollectCallback but reading the win list. After hiding the spinner and re-enabling input,
 * the first win entry goes to handleVoucherResult as a prize win. A missing entry or a transport
 * failure shows the generic error popup, and showErrorMessageFor builds a popup from the error
 * body. Every handler body swallows its exceptions.
 */
package com.galrevik.dahadaha.screens

import android.view.View
import android.widget.ProgressBar
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.popups.Popup
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response

class DirectWinCallback(val activity: OtpActivity) : ApiCallback<List<BurnCodeResponse>?>() {

    /**
     * Failure handling matches DirectCollectCallback: input back on, spinner hidden, generic error
     * popup.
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

            // A null response returns with no popup and no content refresh.
            if (response == null) {
                // Something went wrong
                return
            }

            App.currentApp.setContentNeedRefresh()

            val burnCodeResponse = response.body()?.firstOrNull()
            // dataType is not set here, unlike on the collect path, so the entry keeps whatever
            // dataType it already has and handleVoucherResult usually routes it by prizeType.
            val codeResult = burnCodeResponse?.winResult?.firstOrNull()

            if (codeResult != null) {
                activity.handleVoucherResult(codeResult, isPrizeWin = true)
                return
            } else {
                // No win entry, including an empty body, shows the generic error popup.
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
            // The error body is read as a list of BurnCodeResponse; any parse failure is caught
            // and gives an empty header and message.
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
                    // Texts and the popup's host come from the stored activity rather than
                    // App.currentApp.currentActivity.
                    primaryButton = this@DirectWinCallback.activity.getString(R.string.try_again)
                    // Try again only dismisses; go back home finishes the activity with
                    // RESULT_CODE_FINISH_MODE.
                    primaryButtonListener = DirectWinDismissAction(this)
                    secondaryButton = this@DirectWinCallback.activity.getString(R.string.go_back_home)
                    secondaryButtonListener = object : (View) -> Unit {
                        override fun invoke(view: View) {
                            this@DirectWinCallback.activity.setResult(App.RESULT_CODE_FINISH_MODE)
                            this@DirectWinCallback.activity.finish()
                        }
                    }
                }
            popup.show(activity.supportFragmentManager, "Error")
        } catch (exception: Exception) {
        }
    }
}
