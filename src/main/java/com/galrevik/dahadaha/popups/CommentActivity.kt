/*
 * Collects a comment for a promotion and either passes it to a drawing popup or submits it as a
 * direct-win request. onCreate reads the promotion, the source screen and an event flag from
 * intent extras, then ties the send button's state to the comment length. For non-drawing
 * promotions, sending locks the screen, shows a progress bar and posts a PromotionDirectWinRequest
 * through ApiClient; every callback unlocks the screen again. The first voucher of a successful
 * response drives analytics and navigation in handleNavigation. An empty body or an error body
 * shows a popup whose "go back home" button sets App.RESULT_CODE_FINISH_MODE and finishes.
 */
package com.galrevik.dahadaha.popups

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import app.ui.listeners.ParentTouchInterceptListener
import app.util.CommonHelpers
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.PromotionDirectWinRequest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.screens.BaseActivity
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response

class CommentActivity : BaseActivity() {
    /**
     * Intent extra keys the launching screen supplies; each is read once in onCreate.
     */
    companion object {
        const val INTENT_PROMOTION_DATA = "promotionData"
        const val INTENT_COMING_SCREEN = "comingScreen"
        const val INTENT_WILL_LANRALIA_EVENT_TRIGGER = "willLanraliaEventTrigger"

    }
    /**
     * Filled from the intent in onCreate and stays null if the extra is absent, which
     * sendDirectWinRequest does not allow because of its !! check.
     */
    var promotionData: PromotionData? = null
    var comingScreen: String? = null
    /**
     * Defaults to false when the extra is missing; when true, a successful win also sends a
     * "promo_win" event through EventHelper.
     */
    var willLanraliaEventTrigger = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)

        promotionData = intent.getParcelableExtra(INTENT_PROMOTION_DATA)
        comingScreen = intent.getStringExtra(INTENT_COMING_SCREEN)
        willLanraliaEventTrigger = intent.getBooleanExtra(INTENT_WILL_LANRALIA_EVENT_TRIGGER, false)

        findViewById<AppCompatEditText>(R.id.editTextComment).setOnTouchListener(ParentTouchInterceptListener)
        findViewById<AppCompatEditText>(R.id.editTextComment).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Gates sending by length: exactly 300 characters disables send and shows the warning;
            // any other length hides the warning and enables send only above 20, so 20 characters
            // stays disabled and 21 enables it.
            override fun afterTextChanged(s: Editable?) {
                s ?: return
                if (s.length == 300) {
                    findViewById<AppCompatButton>(R.id.buttonCommentSend).isEnabled = false
                    findViewById<AppCompatTextView>(R.id.text_view_comment_warning).visibility =
                        View.VISIBLE
                } else {
                    findViewById<AppCompatButton>(R.id.buttonCommentSend).isEnabled =
                        s.length > 20
                    findViewById<AppCompatTextView>(R.id.text_view_comment_warning).visibility =
                        View.GONE
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })


        findViewById<AppCompatButton>(R.id.buttonCommentSend).setOnClickListener {
            this.sendDirectWinRequest()
        }

        findViewById<AppCompatImageButton>(R.id.imageViewCommentClose).setOnClickListener {
            this.finish()
        }


    }

    /**
     * Sends the typed comment by one of two paths, chosen by the promotion's isDrawing flag.
     */
    private fun sendDirectWinRequest() {
        val comment = findViewById<AppCompatEditText>(R.id.editTextComment).text.toString()
        // Precondition: promotionData and its isDrawing must be non-null, since !! throws
        // otherwise.
        if (promotionData?.isDrawing!!) {
            // The drawing path makes no network call here; the popup receives the promotion, the
            // direct-win flag and the comment.
            val popup = PopupWinDrawing()
            popup.promData = promotionData
            popup.isDirectWin = true
            popup.commentText = comment
            popup.show(supportFragmentManager, "PopupWinDrawing")

        } else {

            // Locks the screen before the request so send cannot be pressed again while the call
            // is in flight; onFailure, onResult and showErrorMessageFor each unlock it.
            disableInteraction()

            val request = PromotionDirectWinRequest()
            // A missing consumer or missing promotion fields become empty strings, so the request
            // never carries null for these.
            request.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""

            request.configurationID = promotionData?.configurationID ?: ""

            request.flowLabel = promotionData?.flowLabel ?: ""

            request.comment = findViewById<AppCompatEditText>(R.id.editTextComment).text.toString()

            findViewById<ProgressBar>(R.id.progressBarComment).visibility = View.VISIBLE
            ApiClient.shared.directWin(request)
                .enqueue(object : ApiCallback<List<BurnCodeResponse>>() {
                    // A transport failure only restores the progress bar and interaction; no
                    // message is shown.
                    override fun onFailure(call: Call<List<BurnCodeResponse>>, t: Throwable) {
                        findViewById<ProgressBar>(R.id.progressBarComment).visibility = View.GONE
                        enableInteraction()
                    }

                    override fun onResult(response: Response<List<BurnCodeResponse>>?) {
                        // Restores the UI before the null check, so even a null response leaves
                        // the screen usable.
                        enableInteraction()

                        findViewById<ProgressBar>(R.id.progressBarComment).visibility = View.GONE

                        response ?: return

                        // Marks app content for refresh before the body is inspected, so an empty
                        // body also triggers a refresh.
                        App.currentApp.setContentNeedRefresh()
                        val firstResponse =
                            response.body()?.firstOrNull()

                        if (firstResponse != null) {
                            // Only the first voucher of the first response item is used; the rest
                            // are ignored.
                            val voucherData = firstResponse.winResult?.firstOrNull()
                            if (willLanraliaEventTrigger) {
                                EventHelper.sendLanraliaEventWithPayload(
                                    "promo_win",
                                    this@CommentActivity,
                                    promotionId = voucherData?.promotionID.toString(),
                                    promotionName = voucherData?.promotionName
                                )
                            }
                            // With an empty winResult there is no navigation, though the event
                            // above may already have been sent.
                            if (voucherData != null) {
                                this@CommentActivity.handleNavigation(voucherData)
                            }
                        } else {
                            // An empty or null body shows a generic error popup; no listener is
                            // set on its try-again button here.
                            CommonHelpers.createPopupWithIcon(R.drawable.bg_button_inactive_gray_rounded)
                                .apply {
                                    title = this@CommentActivity.getString(R.string.error_title_general)
                                    message = this@CommentActivity.getString(R.string.error_message_general)
                                    primaryButton = this@CommentActivity.getString(R.string.try_again)
                                    secondaryButton = this@CommentActivity.getString(R.string.go_back_home)
                                    secondaryButtonListener = {
                                        this@CommentActivity.setResult(App.RESULT_CODE_FINISH_MODE)
                                        this@CommentActivity.finish()
                                    }
                                }
                                .show(this@CommentActivity.supportFragmentManager, Error::class.simpleName)
                        }
                    }

                    // Handles non-success responses by reading the error body as the same list
                    // type to fetch a header and message.
                    override fun showErrorMessageFor(response: Response<List<BurnCodeResponse>>) {
                        findViewById<ProgressBar>(R.id.progressBarComment).visibility = View.GONE
                        enableInteraction()
                        try {
                            enableInteraction()
                            this@CommentActivity.findViewById<ProgressBar>(R.id.progressBarComment).visibility =
                                View.GONE

                            // errorBody().string() consumes the stream, so the body is read once
                            // and kept in this variable.
                            val responseBodyString = response.errorBody()?.string()

                            // Malformed or empty JSON makes runCatching return null, so the popup
                            // falls back to an empty header and message.
                            @Suppress("UNCHECKED_CAST")
                            val errorResponse = runCatching {
                                (App.currentApp.moshi.adapter<List<BurnCodeResponse>>(
                                    Types.newParameterizedType(
                                        List::class.java,
                                        BurnCodeResponse::class.java
                                    )
                                ).fromJson((responseBodyString ?: "")))
                            }.getOrNull()?.firstOrNull()

                            val header = errorResponse?.header ?: ""
                            val error = errorResponse?.error ?: ""

                            val popup = Popup()
                            popup.iconId = R.drawable.popup_icon_error
                            popup.title = header
                            popup.message = error
                            popup.primaryButton = this@CommentActivity.getString(R.string.try_again)
                            // Trying again only closes the popup, leaving the typed comment in
                            // place for another send.
                            popup.primaryButtonListener = {
                                popup.dismiss()
                            }
                            popup.secondaryButton = this@CommentActivity.getString(R.string.go_back_home)
                            popup.secondaryButtonListener = {
                                this@CommentActivity.setResult(App.RESULT_CODE_FINISH_MODE)
                                this@CommentActivity.finish()
                            }
                            popup.show(this@CommentActivity.supportFragmentManager, Error::class.simpleName)
                        } catch (_: Exception) {
                        }
                    }
                })
        }
    }


    /**
     * Logs the win to analytics, routes to the matching win screen and then sends the AppsFlyer
     * events.
     */
    private fun handleNavigation(voucherData: VoucherData) {
        firebaseAnalytics.logEvent("code_submit", Bundle().apply {
            // Uses plain toString on nullable fields, so a null promotionID is logged as "null"
            // here but as "-1" in the "promo_win" event below.
            putString("promo_id", voucherData.promotionID.toString())
            putString("promo_name", voucherData.promotionName.toString())
        });
        firebaseAnalytics.logEvent("promo_win", Bundle().apply {
            putString("promo_id", (voucherData.promotionID ?: -1).toString())
            putString("promo_name", voucherData.promotionName ?: "")

            putString("prize_id", voucherData.prizeId ?: "")
            putString("prize_type", voucherData.prizeTypeName ?: "")
            putString("prize_type_id", (voucherData.prizeTypeID ?: -1).toString())

            putString("voucher_id", voucherData.voucher ?: "")
        });

        // Collection data always opens the generic win screen whatever the prize type; otherwise
        // prizeType chooses the screen.
        if (voucherData.dataType == VoucherData.DataType.Collection)
            App.currentApp.navigateToWinScreen(
                voucherData,
                App.currentApp.packageName,
                "PromotionDetailScreen"
            )
        else
            when (voucherData.prizeType) {
                VoucherData.PrizeType.QR -> App.currentApp.navigateToWinQrScreen(
                    voucherData,
                    App.currentApp.packageName,
                    "PromotionDetailScreen", true
                )
                VoucherData.PrizeType.Code -> App.currentApp.navigateToWinCodeScreen(
                    voucherData,
                    App.currentApp.packageName,
                    "PromotionDetailScreen", true
                )
                VoucherData.PrizeType.Internet -> App.currentApp.navigateToWinScreen(
                    voucherData,
                    App.currentApp.packageName,
                    "PromotionDetailScreen", true
                )
                // Drawing prizes share the code screen with Code prizes.
                VoucherData.PrizeType.Drawing -> App.currentApp.navigateToWinCodeScreen(
                    voucherData,
                    App.currentApp.packageName,
                    "PromotionDetailScreen", true
                )

                // A null prizeType skips navigation, but the AppsFlyer events below are still
                // sent.
                null -> {
                }
            }
        // Both AppsFlyer events are sent on every call, after any navigation has been started.
        EventHelper.sendAppsFlyerAchievementUnlockedEvent(this, voucherData)
        EventHelper.sendAppsFlyerLevelAchieved(this, voucherData)
    }
}
