/*
 * Handles the outcome of a receipt upload that returns a list of ReceiptUploadData, turning each
 * outcome into a popup on the app's current activity. Every path first closes the loading popup it
 * was given. A non-empty success body clears the receipt promotion ID, logs submit events to
 * Facebook, Firebase and AppsFlyer, and offers two navigation choices. An empty body, a transport
 * failure or an error response each show an error popup instead. Each handler swallows any
 * exception, so a throw partway through leaves whatever popup state it had reached.
 */
package com.galrevik.dahadaha.screens

import android.graphics.Bitmap
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.ReceiptUploadData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.popups.PopupLoading
import com.facebook.appevents.AppEventsLogger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response

/**
 * The bitmaps in pages are read only for their count, which picks the Facebook event name and
 * fills the Firebase page count.
 */
class UploadCallback(
    private val fragment: ReceiptCaptureActivity.PostFragment,
    private val loading: PopupLoading,
    private val pages: List<Bitmap>
) : ApiCallback<List<ReceiptUploadData>>() {

    override fun onResult(response: Response<List<ReceiptUploadData>>?) {
        try {
            loading.dismissPopup()
            if (response == null) return
            // Only the first element counts, so both a null body and an empty list, such as [],
            // fall through to the failure branch.
            val resp = response.body()?.firstOrNull()
            if (resp != null) {
                App.currentApp.clearReceiptPromotionID()
                // More than one page logs "code_submit" here, one or zero pages logs
                // "scan_submit".
                if (pages.size > 1) {
                    // If the fragment is detached, activity!! throws here; the outer catch then
                    // ends the method after the loading popup has closed, and no popup is shown.
                    AppEventsLogger.newLogger(fragment.activity!!).logEvent("code_submit", Bundle())
                } else {
                    AppEventsLogger.newLogger(fragment.activity!!).logEvent("scan_submit", Bundle())
                }
                (fragment.activity as? BaseActivity)?.firebaseAnalytics?.logEvent("code_submit", Bundle())
                (fragment.activity as? BaseActivity)?.firebaseAnalytics?.logEvent("scan_submit", Bundle().apply {
                    putInt("pages_scanned", pages.size)
                })
                // When webViewCDSUUID is null the map stays empty, and the AppsFlyer event is
                // still logged without a user ID.
                val params: HashMap<String, Any> = HashMap()
                App.currentApp.webViewCDSUUID?.let {
                    params["user_ID"] = it
                }
                AppsFlyerLib.getInstance().logEvent(fragment.activity, "af_level_achieved", params)

                Popup().apply {
                    iconId = R.drawable.popup_icon_greenok
                    title = resp.resultHeader ?: ""
                    message = resp.result ?: ""
                    primaryButton = fragment.getString(R.string.go_notifications)
                    // The three upload outcomes pass 0, 1 and 2 to this action, each together with
                    // its own popup.
                    primaryButtonListener = UploadNavigateAndFinishAction(0, this)
                    secondaryButton = fragment.getString(R.string.go_back_home)
                    secondaryButtonListener = UploadNavigateAndFinishAction(1, this)
                    analyticsScreenName = "scan_successful"
                    analyticsScreenClassOverride = "scan_successful"
                }.show(App.currentApp.currentActivity!!.supportFragmentManager, "UploadSuccess")
            } else {
                (fragment.activity as? BaseActivity)?.firebaseAnalytics?.logEvent("scan_error", Bundle())
                Popup().apply {
                    iconId = R.drawable.popup_icon_error
                    title = fragment.getString(R.string.receipt_upload_fail_title)
                    message = fragment.getString(R.string.receipt_upload_fail)
                    primaryButton = fragment.getString(R.string.try_again)
                    secondaryButton = fragment.getString(R.string.go_back_home)
                    secondaryButtonListener = UploadNavigateAndFinishAction(2, this)
                    analyticsScreenName = "scan_error"
                    analyticsScreenClassOverride = "scan_error"
                }.show(App.currentApp.currentActivity!!.supportFragmentManager, "UploadFail")
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Transport failures log the event before closing the loading popup, which is the reverse of
     * the order used by the other two handlers.
     */
    override fun onFailure(call: Call<List<ReceiptUploadData>>, t: Throwable) {
        try {
            (fragment.activity as? BaseActivity)?.firebaseAnalytics?.logEvent("scan_error", Bundle())
            loading.dismissPopup()

            Popup().apply {
                iconId = R.drawable.popup_icon_error
                title = fragment.getString(R.string.receipt_upload_fail_title)
                message = fragment.getString(R.string.receipt_upload_fail)
                primaryButton = fragment.getString(R.string.try_again)
                secondaryButton = fragment.getString(R.string.go_back_home)
                // Unlike the empty-body case, this path uses the finish-only action and passes no
                // index.
                secondaryButtonListener = UploadFinishAction(this)
                analyticsScreenName = "scan_error"
                analyticsScreenClassOverride = "scan_error"
            }.show(App.currentApp.currentActivity!!.supportFragmentManager, "UploadFail")
        } catch (ex: Exception) {
        }
    }

    override fun showErrorMessageFor(response: Response<List<ReceiptUploadData>>) {
        try {
            (fragment.activity as? BaseActivity)?.firebaseAnalytics?.logEvent("scan_error", Bundle())
            loading.dismissPopup()

            // An OkHttp response body can be read only once, so the text is captured here a single
            // time before parsing.
            val errorStr = response.errorBody()?.string()
            // Parse failures leave header and message empty
            val resp = runCatching {
                val adapter: JsonAdapter<List<ReceiptUploadData>> =
                    App.currentApp.moshi.adapter(Types.newParameterizedType(List::class.java, ReceiptUploadData::class.java))
                adapter.fromJson(errorStr ?: "")
            }.getOrNull()?.firstOrNull()
            // Error bodies are read through header and error, while success bodies use
            // resultHeader and result.
            val title = resp?.header ?: ""
            val text = resp?.error ?: ""
            Popup().apply {
                iconId = R.drawable.popup_icon_error
                this.title = title
                message = text
                primaryButton = fragment.getString(R.string.try_again)
                secondaryButton = fragment.getString(R.string.go_back_home)
                secondaryButtonListener = UploadFinishAndDismissAction(this)
                analyticsScreenName = "scan_error"
                analyticsScreenClassOverride = "scan_error"
            }.show(App.currentApp.currentActivity!!.supportFragmentManager, "UploadFail")
        } catch (ex: Exception) {
        }
    }
}
