/*
 * Renders a won voucher's image, HTML texts and optional outlet and link buttons, and points the
 * nav bar's Close button at a destination chosen by the caller's screen name. onCreate fills
 * voucherData, callingScreen and willLanraliaEventTrigger from the intent, and the View-taking tap
 * handlers read those fields later. It may also ask for an in-app review through
 * ReviewCompleteListener and send a win event. The take-now handler passes the voucher code and
 * caller name to a QR popup, and the promotion-detail handler either finishes or fetches the
 * promotion before navigating.
 */
package com.galrevik.dahadaha.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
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
import com.galrevik.dahadaha.popups.PopupQR
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.NavbarView
import com.google.android.play.core.review.ReviewManagerFactory
import com.joooonho.SelectableRoundedImageView
import retrofit2.Call
import retrofit2.Response

/**
 * Shows a won voucher parsed from the "VoucherData" JSON extra. The optional "callingScreen" extra
 * picks where Close leads, and "willLanraliaEventTrigger" sends a win event.
 */
class WinQrActivity : BaseActivity() {

  /**
   * Null when the extra is missing or Moshi yields null; every later read uses safe calls, so
   * texts then fall back to empty strings.
   */
  var voucherData: VoucherData? = null
  /**
   * Empty means no calling screen was given, which keeps the default Home or Close nav bar
   * behaviour.
   */
  var callingScreen : String = ""
  var willLanraliaEventTrigger : Boolean = false

  @Suppress("UNUSED_PARAMETER")
  fun customTextLinkTapped(view: View) {
    try {
      // callingActivity is set only when this screen was started for a result. The link opens only
      // when that caller's package matches the one named here. Any other case shows the general
      // error popup.
      if (callingActivity != null && callingActivity?.packageName == "com.galrevik.dahadaha") {
        val browserIntent =
          Intent(Intent.ACTION_VIEW, Uri.parse(voucherData?.hyperLinkAddress))
        browserIntent.apply {
          // The browser is started only when the intent carries neither URI grant flag. A parse or
          // start failure lands in the catch below.
          if (this.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0 && this.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION == 0) {
            startActivity(browserIntent)
          }
        }
      } else {
        Popup().apply {
          iconId = R.drawable.popup_icon_error
          title = this@WinQrActivity.getString(R.string.error_title_general)
          message = this@WinQrActivity.getString(R.string.error_message_general)
          primaryButton = this@WinQrActivity.getString(R.string.ok)
          secondaryButton = ""
        }.show(supportFragmentManager, "Error")
      }
    } catch (e: Exception) {
      Popup().apply {
        iconId = R.drawable.popup_icon_error
        title = this@WinQrActivity.getString(R.string.error_title_general)
        message = this@WinQrActivity.getString(R.string.error_message_general)
        primaryButton = this@WinQrActivity.getString(R.string.ok)
        secondaryButton = ""
      }.show(supportFragmentManager, "Error")
    }
  }

  override fun onBackPressed() {

    // The result has to be set before super.onBackPressed finishes the activity, or the caller
    // would not receive it.
    setResult(App.RESULT_CODE_FINISH_MODE)

    super.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_win_qr)

    val navBar = findViewById<NavbarView>(R.id.winQr_navBar)
    // This is the nav bar type when the VoucherData extra is absent, because the block below runs
    // only when that extra is present.
    navBar?.type = if(App.currentApp.canPromotionDetailShow()) NavbarView.Type.Home else NavbarView.Type.Close

    intent.getStringExtra("VoucherData")?.let {
      voucherData = App.currentApp.moshi.adapter(VoucherData::class.java).fromJson(it)

      callingScreen = intent.getStringExtra("callingScreen") ?: ""

      willLanraliaEventTrigger = intent.getBooleanExtra("willLanraliaEventTrigger", false)
      
      // With no calling screen, the nav bar follows canPromotionDetailShow. With a named caller,
      // it is forced to Close and given a custom handler.
      if(callingScreen.isEmpty()) {
        navBar?.type = if(App.currentApp.canPromotionDetailShow()) NavbarView.Type.Home else NavbarView.Type.Close
      } else {
        navBar?.type = NavbarView.Type.Close

        navBar?.handleCloseButtonClick {
          // "OtpScreen" and "PromotionDetailScreen" return to that promotion's detail by ID.
          // "WalletListScreen" flags the wallet to show, then goes home. Any other non-empty name
          // flags content for refresh, then goes home.
          when (callingScreen) {
            "OtpScreen", "PromotionDetailScreen" ->  {
              App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName,
                voucherData?.promotionID)
            } "WalletListScreen" ->  {
              App.currentApp.setWalletShow()
              App.currentApp.navigateBackHome(null, App.currentApp.packageName)
            } else -> {
              App.currentApp.setContentNeedRefresh()
              App.currentApp.navigateBackHome(null, App.currentApp.packageName)
            }
          }
        }
      }

      // A 500 by 500 gray bitmap is shown as a placeholder while Glide loads the header image.
      Glide.with(this).load(voucherData?.imgUrl).placeholder(Utils.colorToBitmap(R.color.gray75, 500,500)).into(findViewById<SelectableRoundedImageView>(R.id.winQr_headerImage))

      // Both texts are parsed as HTML in legacy mode. A null description renders as empty text.
      findViewById<AppCompatTextView>(R.id.winQr_title).text = HtmlCompat.fromHtml(voucherData?.shortDescription?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
      findViewById<AppCompatTextView>(R.id.winQr_description).text = HtmlCompat.fromHtml(voucherData?.redeemDescription ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

      // The elvis operator binds before ==, so a null mapAvailable or voucher becomes 0 and hides
      // the outlets button. Only the value 1 shows it.
      findViewById<AppCompatButton>(R.id.winQr_outlets).visibility = if (voucherData?.mapAvailable ?: 0 == 1) View.VISIBLE else View.GONE

      // The custom link button is configured only for prize types 1 and 2. For other types it
      // keeps the visibility set in the layout.
      if (voucherData?.prizeTypeID == 1 || voucherData?.prizeTypeID == 2) {
        if (!voucherData?.hyperLinkAddress.isNullOrEmpty()) {
          findViewById<AppCompatButton>(R.id.winQr_customTextLink).text = voucherData?.hyperLinkText
          findViewById<AppCompatButton>(R.id.winQr_customTextLink).visibility = View.VISIBLE
        } else
          findViewById<AppCompatButton>(R.id.winQr_customTextLink).visibility = View.GONE
      }


      // The flag is cleared on this parsed copy before the review request, so later reads of this
      // object see false.
      if (voucherData?.showInAppRating == true) {
        voucherData?.showInAppRating = false
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener(ReviewCompleteListener(reviewManager, this))
      }

      // If promotionID is null, toString() on the safe-call result sends the text "null".
      if (willLanraliaEventTrigger) {
        EventHelper.sendLanraliaEventWithPayload(
          "promo_win",
          this,
          voucherData?.promotionID.toString(),
          voucherData?.promotionName)

      }
    }

  }

  @Suppress("UNUSED_PARAMETER")
  fun outletsTapped(view: View) {

    // Falls back to the application context's package name when App's packageName is null.
    if (App.currentApp.packageName != null)
      App.currentApp.navigateToOutlets(voucherData?.promotionID, App.currentApp.packageName)
    else
      App.currentApp.navigateToOutlets(voucherData?.promotionID, applicationContext.packageName)

  }

  @Suppress("UNUSED_PARAMETER")
  fun promotionDetailTapped(view: View) {

    // When detail can show, finishing returns to the previous screen. Otherwise the promotion is
    // fetched with ID -1 if the voucher has none, and the spinner is hidden on every outcome.
    if(App.currentApp.canPromotionDetailShow()) {
      finish()
    } else {
      findViewById<LoadingAnimation>(R.id.winQr_progressBar)?.visibility = View.VISIBLE

      ApiClient.shared.getPromotion(voucherData?.promotionID ?: -1).enqueue(object : ApiCallback<List<PromotionData>>() {
        override fun onFailure(call: Call<List<PromotionData>>, t: Throwable) {
          findViewById<LoadingAnimation>(R.id.winQr_progressBar)?.visibility = View.GONE
          // After the spinner is hidden, the rest of the failure handling is left to ApiCallback.
          super.onFailure(call, t)
        }

        override fun onResult(response: Response<List<PromotionData>>?) {
          findViewById<LoadingAnimation>(R.id.winQr_progressBar)?.visibility = View.GONE
          // A null response hides the spinner and stops without a popup.
          if (response == null) return

          // Only the first promotion in the list is used. An empty or null body shows the error
          // popup instead.
          val promotionData = response.body()?.firstOrNull()

          if (promotionData != null)
            App.currentApp.navigateToPromotionDetail(promotionData, App.currentApp.packageName)
          else
            Popup().apply {
              iconId = R.drawable.popup_icon_error
              title = this@WinQrActivity.getString(R.string.error_title_general)
              message = this@WinQrActivity.getString(R.string.error_message_general)
              primaryButton = this@WinQrActivity.getString(R.string.ok)
              secondaryButton = ""
            }.show(this@WinQrActivity.supportFragmentManager, "Error")
        }

        override fun showErrorMessageFor(response: Response<List<PromotionData>>) {
          findViewById<LoadingAnimation>(R.id.winQr_progressBar)?.visibility = View.GONE
          Popup().apply {
            iconId = R.drawable.popup_icon_error
            title = this@WinQrActivity.getString(R.string.error_title_general)
            message = this@WinQrActivity.getString(R.string.error_message_general)
            primaryButton = this@WinQrActivity.getString(R.string.ok)
            secondaryButton = ""
          }.show(this@WinQrActivity.supportFragmentManager, "Error")
        }
      })
    }
  }

  @Suppress("UNUSED_PARAMETER")
  fun takeNowTapped(view: View) {

    PopupQR().apply {
      // An absent voucher gives an empty QR code.
      qrCode = voucherData?.voucher ?: ""
      buttonListener = EmptyButtonListener.instance
      voucherDataInfo = voucherData
      comingScreen = callingScreen
    }.show(App.currentApp.currentActivity!!.supportFragmentManager, "QR")
  }


  /**
   * A do-nothing click handler, shared through a single instance, given to PopupQR as its button
   * listener.
   */
  class EmptyButtonListener : (View) -> Unit {
    companion object {
      val instance = EmptyButtonListener()
    }

    override fun invoke(view: View) {
    }
  }

}
