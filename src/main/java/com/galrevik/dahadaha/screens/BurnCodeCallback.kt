/*
 * Turns the reply to a burn-code request into one voucher result for the waiting OtpActivity, or
 * into an error popup built from the response's error body. Both handlers first hide the
 * activity's submit spinner and re-enable input, which OtpActivity.burnCode had switched off
 * before enqueuing. onResult takes the first element of the body, picks a single VoucherData from
 * its win or collection list depending on the activity's totalCapAmount, and passes it to
 * OtpActivity.handleVoucherResult.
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
import retrofit2.Response

class BurnCodeCallback(val activity: OtpActivity) : ApiCallback<List<BurnCodeResponse>?>() {
    override fun onResult(response: Response<List<BurnCodeResponse>?>?) {
        activity.findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.GONE
        activity.enableInteraction()

        // A null response stops here with the spinner hidden and no popup; the content refresh and
        // burnSucceeded below are not touched.
        if (response == null) {
            // Something went wrong
            return
        }

        // Refresh is requested for any non-null response, before the body is examined, so even an
        // empty reply marks content as stale.
        App.currentApp.setContentNeedRefresh()

        val burnCodeResponse = response.body()?.firstOrNull()
        // True only when a first element exists, its winResult is null or empty, and its
        // collectionResult is non-null and empty; a missing body or a null collectionResult gives
        // false.
        val hasNoResult = burnCodeResponse != null && burnCodeResponse.winResult.isNullOrEmpty() && burnCodeResponse.collectionResult?.isEmpty() == true
        var voucherData: VoucherData? = null
        var isPrizeWin = false

        // Set on every non-null response, before it is known whether either list holds an entry.
        activity.burnSucceeded = true

        // With a cap of 1 a win is preferred and a collection entry is the fallback; any other
        // cap, including null, prefers a collection entry. Example: winResult=[A],
        // collectionResult=[B] gives A with isPrizeWin true at cap 1, and B tagged Collection with
        // isPrizeWin false at cap 0.
        if (activity.totalCapAmount == 1) {
            voucherData = burnCodeResponse?.winResult?.firstOrNull()
            if (voucherData == null) {
                voucherData = burnCodeResponse?.collectionResult?.firstOrNull()
                voucherData?.dataType = VoucherData.DataType.Collection
            } else {
                isPrizeWin = true
            }
        } else {
            voucherData = burnCodeResponse?.collectionResult?.firstOrNull()
            if (voucherData != null) {
                voucherData = burnCodeResponse?.collectionResult?.firstOrNull()
                voucherData?.dataType = VoucherData.DataType.Collection
            } else {
                voucherData = burnCodeResponse?.winResult?.firstOrNull()
                // Both lists empty is no result, so not a prize win, as in the cap 1 branch.
                isPrizeWin = !hasNoResult
            }
        }

        // handleVoucherResult always receives a non-null object, an empty VoucherData() when
        // neither list gave an entry.
        activity.handleVoucherResult(voucherData ?: VoucherData(), isPrizeWin = isPrizeWin)
    }

    override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>?>) {
        activity.findViewById<ProgressBar>(R.id.otp_submitLoading).visibility = View.GONE
        activity.enableInteraction()

        // Any parse failure, including an absent body read as an empty string, is caught by
        // runCatching and leaves the header and message empty.
        val jsonString = response.errorBody()?.string()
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
                // Button texts and the popup's host come from App.currentApp.currentActivity
                // rather than the stored activity; each !! throws if no current activity is set.
                primaryButton = App.currentApp.currentActivity!!.getString(R.string.try_again)
                // Both buttons get a BurnPopupButtonAction, told apart only by kind 0 and 1.
                primaryButtonListener = BurnPopupButtonAction(0, this)
                secondaryButton = App.currentApp.currentActivity!!.getString(R.string.go_back_home)
                secondaryButtonListener = BurnPopupButtonAction(1, this)
                analyticsScreenName = "code_entry_error"
                analyticsScreenClassOverride = "code_submit"
            }
        popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
    }
}
