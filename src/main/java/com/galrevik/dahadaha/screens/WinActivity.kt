/*
 * Shows a won voucher passed in as JSON in the launching intent: it loads the header image, the
 * time-left text and the HTML descriptions, then asks the backend whether the prize can be
 * redeemed now. The precheck answer sets the redeemable flag and the look of the use-now button.
 * useNowIsTapped later reads that flag to choose between a once-a-day popup and opening the prizes
 * or redeem screen. The callingScreen extra decides where the navbar back button and use-later
 * send the user, and an in-app review flow starts when the voucher asks for it. All setup sits
 * inside the null check on the JSON extra, so without that extra the layout shows with no data.
 */
package com.galrevik.dahadaha.screens

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.CellularPreCheckResponse
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.models.VoucherPrecheckRequest
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.NavbarView
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.joooonho.SelectableRoundedImageView
import retrofit2.Response

class WinActivity : BaseActivity() {

    /**
     * Decoded from the intent in onCreate with the app-wide Moshi instance; while it is null,
     * use-now does nothing past the redeemable check.
     */
    var voucherData: VoucherData? = null
    /**
     * Starts true, so a use-now tap before the precheck answers takes the redeem path; onResult
     * sets it to false whenever the response, body or first item is missing.
     */
    var redeemable = true
    /**
     * Matched against fixed screen names in the back and use-later handlers; an unknown or null
     * value sends the user home.
     */
    var incomingScreen: String? = ""
    /**
     * Set from the intent extra with a false default before its only read, so the !! in onCreate
     * does not meet null.
     */
    var lanraliaEventTrigger : Boolean? = false

    override fun onBackPressed() {
        // Sets the finish-mode result before the default back handling, so the caller gets the
        // same result code as from use-later.
        setResult(App.RESULT_CODE_FINISH_MODE)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_win)
        val dataJSON = intent.getStringExtra("VoucherData")

        dataJSON?.let {
            voucherData = App.currentApp.moshi.adapter(VoucherData::class.java).fromJson(dataJSON)

            incomingScreen = intent.getStringExtra("callingScreen")

            lanraliaEventTrigger = intent.getBooleanExtra("willLanraliaEventTrigger", false)

            val navbar = findViewById<NavbarView>(R.id.activity_win_navbar)
            navbar.type = NavbarView.Type.Back
            // This differs from use-later: here OtpScreen returns to the promotion detail instead
            // of the wallet, and no result is set and finish is not called.
            navbar.handleBackButtonClick {
                incomingScreen?.let {
                    when (it) {
                        "OtpScreen", "PromotionDetailScreen" -> {
                            // Uses this context's package name when the app's packageName is null.
                            App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName ?: applicationContext.packageName, voucherData?.promotionID)
                        }
                        "WalletListScreen" -> {
                            App.currentApp.setContentNeedRefresh()
                            App.currentApp.setWalletShow()
                            App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        }
                        "PromoCodeScreen" -> {
                            App.currentApp.setContentNeedRefresh()
                            App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        }
                        else -> {
                            App.currentApp.setContentNeedRefresh()
                            App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        }
                    }
                } ?: run {
                    App.currentApp.setContentNeedRefresh()
                    App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                }
            }
            // Shows a 500 by 500 gray bitmap as the placeholder until the voucher image loads.
            Glide.with(this).load(voucherData?.imgUrl).placeholder(
                Utils.colorToBitmap(
                    R.color.gray75,
                    500, 500
                )
            ).into(findViewById<SelectableRoundedImageView>(R.id.win_headerImage))

            // A null or empty duration hides the row instead of filling the format string with
            // nothing; a null voucherData also lands here.
            if(!voucherData?.remainingDuration.isNullOrEmpty()){
                // The !! holds because a null voucherData would have made the check above true.
                findViewById<AppCompatTextView>(R.id.win_remainingDurationText).text = getString(R.string.last_use_time, voucherData!!.remainingDuration)
            } else {
                findViewById<AppCompatTextView>(R.id.win_remainingDurationText).visibility = View.GONE
            }

            // A null description renders as empty text.
            findViewById<AppCompatTextView>(R.id.win_title).text = HtmlCompat.fromHtml(voucherData?.shortDescription ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            findViewById<AppCompatTextView>(R.id.win_description).text = HtmlCompat.fromHtml(voucherData?.redeemDescription ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

            if(lanraliaEventTrigger!!) {
                // toString on a null promotionID sends the text "null" as the payload ID.
                EventHelper.sendLanraliaEventWithPayload("promo_win", this, voucherData?.promotionID.toString(), voucherData?.promotionName)
            }
            val loading = findViewById<ProgressBar>(R.id.win_useNowLoading)
            // The spinner stays visible until the precheck callback runs.
            loading.visibility = View.VISIBLE

            val checkRequest = VoucherPrecheckRequest()
            checkRequest.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
            // A missing consumer or prize ID is sent as an empty string.
            checkRequest.prizeID = voucherData?.prizeId ?: ""

            ApiClient.shared.voucherPrecheck(checkRequest).enqueue(object: ApiCallback<List<CellularPreCheckResponse>>() {
                override fun onResult(response: Response<List<CellularPreCheckResponse>>?) {
                    loading.visibility = View.GONE
                    // Only the first list entry counts; a null response, a null body and an empty
                    // list all give null here.
                    val precheckData = response?.body()?.firstOrNull()

                    // Example: a body of [{isAvailable=true}] gives true and the red button, and a
                    // null body gives false and the disabled drawable. Only the background
                    // changes, so the button can still be tapped and then shows the popup.
                    redeemable = precheckData?.isAvailable ?: false
                    if (!redeemable){
                        findViewById<AppCompatButton>(R.id.win_useNowButton).background = ContextCompat.getDrawable(this@WinActivity, R.drawable.bg_disabled_rounded_button)
                    } else {
                        findViewById<AppCompatButton>(R.id.win_useNowButton).background = ContextCompat.getDrawable(this@WinActivity, R.drawable.bg_red_rounded_button)
                    }
                }

            })

            val shouldShowAppReview = voucherData?.showInAppRating ?: false
            if (shouldShowAppReview) {
                // Clears the flag only on this decoded copy; the JSON in the intent still holds
                // the original value.
                voucherData?.showInAppRating = false
                val manager = ReviewManagerFactory.create(this)
                val request = manager.requestReviewFlow()
                // The review info is requested asynchronously, and ReviewFlowListener launches the
                // flow only if that request succeeds.
                request.addOnCompleteListener(ReviewFlowListener(manager, this))
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Keeps the manager and the activity so a finished info request can start the review flow on
     * them; a failed request is dropped silently.
     */
    class ReviewFlowListener(val manager: ReviewManager, val activity: WinActivity) : OnCompleteListener<ReviewInfo> {
        override fun onComplete(request: Task<ReviewInfo>) {
            if (request.isSuccessful) {
                val flow = manager.launchReviewFlow(activity, request.result)
                flow.addOnCompleteListener(
                    TaskCompleteListener.ZERO
                )
            }
        }
    }

    /**
     * Sets the result and finishes first, then routes by calling screen. OtpScreen and
     * WalletListScreen both refresh and open the wallet, while PromotionDetailScreen returns to
     * the detail without a refresh.
     */
    fun useLaterIsTapped(view: View) {
        setResult(App.RESULT_CODE_FINISH_MODE)
        finish()
        incomingScreen?.let {
            when (it) {
                "OtpScreen" -> {
                    App.currentApp.setContentNeedRefresh()
                    App.currentApp.setWalletShow()
                    App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                }
                "WalletListScreen" -> {
                    App.currentApp.setContentNeedRefresh()
                    App.currentApp.setWalletShow()
                    App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                }
                "PromotionDetailScreen" -> {
                    App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName ?: applicationContext.packageName, voucherData?.promotionID)
                }
                "PromoCodeScreen" -> {
                    App.currentApp.setContentNeedRefresh()
                    App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                }
                else -> {
                    App.currentApp.setContentNeedRefresh()
                    App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                }
            }
        } ?: run {
            App.currentApp.setContentNeedRefresh()
            App.currentApp.navigateBackHome(null, App.currentApp.packageName)
        }
    }

    fun useNowIsTapped(view: View) {
        // False means the precheck reported the prize as unavailable or returned no usable answer;
        // the popup has an empty title and no second button.
        if (!redeemable) {
            val popup = Popup()
            popup.iconId = R.drawable.popup_icon_time
            popup.title = ""
            popup.message = getString(R.string.only_once_a_day)
            popup.primaryButton = getString(R.string.ok)
            popup.secondaryButton = ""
            popup.show(supportFragmentManager, "Error")
        } else {
            voucherData?.let {
                // Collection vouchers open the prizes screen only when both the configuration and
                // currency IDs exist, and otherwise the tap does nothing. A missing header or name
                // becomes "" and a missing rolling total becomes 0.
                if (it.dataType == VoucherData.DataType.Collection) {
                    if (it.configurationID != null && it.currencyID != null) {
                        App.currentApp.navigateToPrizesScreen(
                            it.configurationID!!,
                            it.currencyID!!,
                            it.prizeListHeader ?: "",
                            it.promotionName ?: "",
                            it.walletRollingTotal ?: 0,
                            App.currentApp.packageName ?: "com.galrevik.dahadaha"
                        )
                    }
                } else {
                    // Any other data type hands the whole voucher to the redeem screen.
                    App.currentApp.navigateToPromoRedeemScreen(
                        it,
                        App.currentApp.packageName ?: applicationContext.packageName
                    )
                }
            }
        }
    }
}
