/*
 * Shows a won voucher that arrives as a JSON intent extra: a header image, the expiry text, an
 * HTML title and description, the code, and share or custom-link controls that depend on the prize
 * type. onCreate first reads the calling screen and event flag from the intent to set up the
 * navbar, then parses the voucher into voucherData, which every tap handler reads later. The tap
 * handlers open the custom link, share the voucher code, or go to the promotion detail. When the
 * app cannot show the detail directly, the promotion is first fetched through ApiClient.
 */
package com.galrevik.dahadaha.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.NavbarView
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.android.synthetic.main.activity_win_code.*
import retrofit2.Call
import retrofit2.Response

class WinCodeActivity : BaseActivity() {

    /**
     * setResult must come before super, because the default back handling finishes the activity
     * and delivers whatever result is set at that moment.
     */
    override fun onBackPressed() {
        setResult(App.RESULT_CODE_FINISH_MODE)
        super.onBackPressed()
    }

    /**
     * Stays null until onCreate parses the "VoucherData" extra, and stays null if that extra is
     * absent; handlers then work with a null promotion ID and a null voucher.
     */
    private var voucherData : VoucherData? = null
    private var callingScreen : String? = ""
    /**
     * Read from "willLanraliaEventTrigger" with a default of false, so it is never null after
     * onCreate. It gates the "promo_win" event and is forwarded when navigating to the promotion
     * detail.
     */
    var triggerLanraliaEvent : Boolean? = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_win_code)

        // A missing extra becomes "", so an absent and an empty calling screen both take the
        // navbar-type branch below.
        callingScreen = intent.getStringExtra("callingScreen") ?: ""
        triggerLanraliaEvent = intent.getBooleanExtra("willLanraliaEventTrigger", false)
        if (callingScreen.isNullOrEmpty()) {
            // No close click handler is installed on this branch; only the navbar type changes, to
            // Home when the promotion detail can be shown and to Close otherwise.
            winCode_navBar?.type = (
            if (App.currentApp.canPromotionDetailShow())
                NavbarView.Type.Home
            else
                NavbarView.Type.Close
            )
        } else {
            winCode_navBar?.type = NavbarView.Type.Close
            // The lambda reads voucherData when the button is clicked, not when it is registered,
            // so it sees the voucher parsed later in this method.
            winCode_navBar?.handleCloseButtonClick {
            // "PromotionDetailScreen" and "OtpScreen" both open the detail by promotion ID.
            // "WalletListScreen" also flags the wallet to show before going home, and any other
            // non-empty value only refreshes and goes home.
            when(callingScreen) {
                "PromotionDetailScreen" -> {
                    App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName, voucherData?.promotionID)
                }
                "OtpScreen" -> {
                    App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName, voucherData?.promotionID)
                }
                "WalletListScreen" -> {
                    App.currentApp.setContentNeedRefresh()
                    App.currentApp.setWalletShow()
                    App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                }
                else -> {
                    App.currentApp.setContentNeedRefresh()
                    App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                }
            }
            }
        }

        intent.getStringExtra("VoucherData")?.let { jsonStr ->
            val adapter = App.currentApp.moshi.adapter(VoucherData::class.java)
            voucherData = adapter.fromJson(jsonStr)
            Glide.with(this).load(voucherData?.imgUrl)
                .placeholder(Utils.colorToBitmap(R.color.gray75, 500, 500)).into(winCode_headerImage)

            // The expiry line is formatted through last_use_time only when remainingDuration is
            // non-empty; otherwise the view is removed from the layout.
            if (!voucherData?.remainingDuration.isNullOrEmpty()) {
                winCode_remainingDurationText.text = getString(R.string.last_use_time, voucherData?.remainingDuration)
            } else {
                winCode_remainingDurationText.visibility = View.GONE
            }
            // A null description becomes "", so fromHtml always receives a string.
            winCode_title.text = HtmlCompat.fromHtml(voucherData?.shortDescription ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            winCode_description.text = HtmlCompat.fromHtml(voucherData?.redeemDescription ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            winCode_codeText.text = voucherData?.voucher

            val prizeTypeID = voucherData?.prizeTypeID
            // Only prize types 1, 2 and 4 change these views; any other type keeps the layout's
            // default visibility. Type 4 hides the code and share button while 1 and 2 show them.
            // For example, type 2 with a non-empty hyperLinkAddress shows the code, the share
            // button, and the link labelled with hyperLinkText.
            if (prizeTypeID == 1 || prizeTypeID == 2 || prizeTypeID == 4) {
                if (prizeTypeID != 4) {
                    winCode_codeText.visibility = View.VISIBLE
                    winCode_share.visibility = View.VISIBLE
                } else {
                    winCode_codeText.visibility = View.GONE
                    winCode_share.visibility = View.GONE
                }
                if (!voucherData?.hyperLinkAddress.isNullOrEmpty()) {
                    winCode_customLinkText.visibility = View.VISIBLE
                    winCode_customLinkText.text = voucherData?.hyperLinkText
                } else {
                    winCode_customLinkText.visibility = View.GONE
                }
            }
            // The event payload uses promotionID.toString(), which yields "null" when the voucher
            // or its ID is null.
            if (triggerLanraliaEvent!!){
                EventHelper.sendLanraliaEventWithPayload(
                    "promo_win",
                    this,
                    voucherData?.promotionID.toString(),
                    voucherData?.promotionName
                )
            }

            if (voucherData?.showInAppRating == true) {
                // The flag is cleared on the parsed object before the review request is made.
                voucherData?.showInAppRating = false
                val reviewManager = ReviewManagerFactory.create(this)
                val request = reviewManager.requestReviewFlow()
                // The review flow is launched only when the request succeeds; a failed request is
                // ignored, and the launch's completion listener does nothing.
                request.addOnCompleteListener { request ->
                    if (request.isSuccessful) {
                        val reviewInfo = request.result
                        val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                        flow.addOnCompleteListener { }
                    }
                }
            }
        }
    }

    fun promotionCustomLinkTextTapped(view: View) {
        // Any exception while parsing the link or starting the activity, such as there being no
        // app to handle the URI, shows the generic error popup instead.
        try {
            val openLink = Intent(Intent.ACTION_VIEW, Uri.parse(voucherData?.hyperLinkAddress))
            // Only launch intents that do not grant URI permissions
            val flags = openLink.flags
            if ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 && (flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                startActivity(openLink)
            }
        } catch (_: Exception) {
            val popup = Popup()
            popup.iconId = R.drawable.popup_icon_error
            popup.title = getString(R.string.error_title_general)
            popup.message = getString(R.string.error_message_general)
            popup.primaryButton = getString(R.string.ok)
            popup.secondaryButton = ""
            popup.show(supportFragmentManager, "Error")
        }
    }

    fun promotionDetailTapped(view: View) {
        // When the detail can be shown directly, it is opened by ID and this screen finishes. The
        // return skips the network fetch.
        if (App.currentApp.canPromotionDetailShow()) {
            App.currentApp.navigateToPromotionDetail(null, applicationContext.packageName, voucherData?.promotionID, triggerLanraliaEvent)
            finish()
            return
        }

        // The progress bar stays visible until one of the three callbacks below hides it.
        winCode_progressBar.isVisible = true
        // A missing promotion ID is sent to the server as -1.
        val promotionID = voucherData?.promotionID ?: -1
        ApiClient.shared.getPromotion(promotionID).enqueue(object : ApiCallback<List<PromotionData>>() {
            override fun onResult(response: Response<List<PromotionData>>?) {
                winCode_progressBar.isVisible = false
                // A null response only hides the progress bar and shows no popup.
                if (response == null) return
                // Only the first promotion in the list is used; a null or empty body falls through
                // to the error popup.
                val promotionData = response.body()?.firstOrNull()

                if (promotionData == null) {
                    val popup = Popup()
                    popup.iconId = R.drawable.popup_icon_error
                    popup.title = getString(R.string.error_title_general)
                    popup.message = getString(R.string.error_message_general)
                    popup.primaryButton = getString(R.string.ok)
                    popup.secondaryButton = ""
                    popup.show(supportFragmentManager, "Error")
                    return
                }

                // Unlike the direct path, this one neither finishes the activity nor forwards
                // triggerLanraliaEvent.
                App.currentApp.navigateToPromotionDetail(promotionData, App.currentApp.packageName)
            }
            override fun onFailure(call: Call<List<PromotionData>>, t: Throwable) {
                winCode_progressBar.isVisible = false
                // Hides the progress bar and then leaves failure handling to the base ApiCallback.
                super.onFailure(call, t)
            }
            // Error responses get the same generic popup as an empty body.
            override fun showErrorMessageFor(response: Response<List<PromotionData>>) {
                winCode_progressBar.isVisible = false
                val popup = Popup()
                popup.iconId = R.drawable.popup_icon_error
                popup.title = getString(R.string.error_title_general)
                popup.message = getString(R.string.error_message_general)
                popup.primaryButton = getString(R.string.ok)
                popup.secondaryButton = ""
                popup.show(supportFragmentManager, "Error")
            }
        })
    }

    fun shareTapped(view: View) {
        // A null voucher puts a null EXTRA_TEXT into the share intent.
        val message = voucherData?.voucher
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }
        // A null title lets the system chooser use its own default heading.
        val title = null
        // Only launch intents that do not grant URI permissions
        val flags = shareIntent.flags
        if ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 && (flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
            startActivity(Intent.createChooser(shareIntent, title))
        }
    }
}
