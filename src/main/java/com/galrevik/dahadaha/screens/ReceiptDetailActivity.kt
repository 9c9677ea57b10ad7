/*
 * Shows one receipt, fetched from the server by the integer id passed in the launching intent.
 * onCreate hides every optional section first and then enqueues a getReceipt request. On success
 * the callback reveals the scroll view, up to four images, the note and the wallet button only
 * when the returned data calls for them. The failure and error paths hide the progress bar and
 * show a popup. Each callback returns early once the activity is finishing, and onResume logs a
 * screen_view event every time the screen comes to the front.
 */
package com.galrevik.dahadaha.screens

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import app.callbacks.WalletButtonListener
import app.util.CommonHelpers
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.ReceiptData
import com.galrevik.dahadaha.models.ReceiptRequest
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.CompCaptureView
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.NavbarView
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response

class ReceiptDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt_detail)

        // A safe call is used here, so a missing nav bar is tolerated, unlike the views below,
        // which are dereferenced directly.
        val navBar = findViewById<NavbarView>(R.id.receiptDetail_navBar)
        navBar?.type = NavbarView.Type.Close

        val noteTitle = findViewById<AppCompatTextView>(R.id.receiptDetail_noteTitle)
        // Everything hidden from here down stays hidden unless the response supplies matching
        // data, so a sparse receipt leaves no empty sections behind.
        noteTitle.visibility = View.GONE

        val noteText = findViewById<AppCompatTextView>(R.id.receiptDetail_noteText)
        noteText.visibility = View.GONE

        val bottomBG = findViewById<View>(R.id.receiptDetail_bottomBG)
        bottomBG.visibility = View.GONE

        val walletButton = findViewById<AppCompatButton>(R.id.receiptDetail_walletButton)
        walletButton.visibility = View.GONE

        val scrollView = findViewById<NestedScrollView>(R.id.receiptDetail_scrollView)
        scrollView.visibility = View.GONE

        val imageView1 = findViewById<CompCaptureView>(R.id.receiptDetail_imageView_1)
        imageView1.visibility = View.GONE

        val imageView2 = findViewById<CompCaptureView>(R.id.receiptDetail_imageView_2)
        imageView2.visibility = View.GONE

        val imageView3 = findViewById<CompCaptureView>(R.id.receiptDetail_imageView_3)
        imageView3.visibility = View.GONE

        val imageView4 = findViewById<CompCaptureView>(R.id.receiptDetail_imageView_4)
        imageView4.visibility = View.GONE

        // -1 is the default when the extra is absent and is treated as "no receipt", so the screen
        // closes before any request is sent.
        val receiptID = intent.getIntExtra("receiptID", -1)
        if (receiptID == -1) {
            finish()
            return
        }
        val request = ReceiptRequest()
        // When no consumer is loaded, the request is still sent, with an empty cdsuuid.
        request.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
        request.receiptID = receiptID
        ApiClient.shared.getReceipt(request).enqueue(object : ApiCallback<List<ReceiptData>>() {
            override fun onFailure(call: Call<List<ReceiptData>>, t: Throwable) {
                try {
                    // The reply can arrive after the user has closed the screen, so nothing is
                    // touched once the activity is finishing.
                    if (isFinishing)
                        return
                    val progressBar = findViewById<LoadingAnimation>(R.id.receiptDetail_progressBar)
                    progressBar.visibility = View.GONE
                    // The base handler runs only after the progress bar is hidden; any exception
                    // thrown here is swallowed, leaving the screen as it is.
                    super.onFailure(call, t)
                } catch (e: Exception) {
                }
            }

            override fun onResult(response: Response<List<ReceiptData>>?) {
                try {
                    if (isFinishing)
                        return
                    val progressBar = findViewById<LoadingAnimation>(R.id.receiptDetail_progressBar)
                    progressBar.visibility = View.GONE
                    // A null response stops the spinner but shows neither content nor a popup.
                    if (response == null)
                        return
                    val receipts = response.body()
                    // Only the first element is used, so a null body or an empty list falls
                    // through to the "go back" error popup below.
                    val receipt = receipts?.firstOrNull()
                    if (receipt != null) {
                        firebaseAnalytics.logEvent("view_receipt", Bundle().also {
                            it.putString("receipt_status", receipt.receiptStatus ?: "")
                        })

                        // The scroll view is shown whenever the images list is non-null, even if
                        // it is empty.
                        receipt.images?.let { images ->
                            findViewById<NestedScrollView>(R.id.receiptDetail_scrollView).visibility = View.VISIBLE
                            for ((index, image) in images.withIndex()) {
                                // Positions 0 to 3 map to the four fixed image views, and any
                                // later index maps to null and is skipped by continue; with six
                                // images, entries 4 and 5 are never shown.
                                val imageView = when (index) {
                                    0 -> findViewById<CompCaptureView>(R.id.receiptDetail_imageView_1)
                                    1 -> findViewById<CompCaptureView>(R.id.receiptDetail_imageView_2)
                                    2 -> findViewById<CompCaptureView>(R.id.receiptDetail_imageView_3)
                                    3 -> findViewById<CompCaptureView>(R.id.receiptDetail_imageView_4)
                                    else -> null
                                } ?: continue
                                imageView.visibility = View.VISIBLE
                                // A gray75 color fills each view while Glide loads the URL.
                                Glide.with(this@ReceiptDetailActivity).load(image.imgUrl)
                                        .placeholder(ColorDrawable(getColor(R.color.gray75)))
                                        .into(imageView)
                            }
                        }

                        val receiptNoTextView = findViewById<AppCompatTextView>(R.id.receiptDetail_noText)
                        receiptNoTextView.text = receipt.receiptNo
                        val receiptStatusTextView = findViewById<AppCompatTextView>(R.id.receiptDetail_statusText)
                        receiptStatusTextView.text = receipt.receiptStatus
                        // The note title and text appear together and only when viewerNote is
                        // non-null.
                        receipt.viewerNote?.let { viewerNote ->
                            val noteTitle = findViewById<AppCompatTextView>(R.id.receiptDetail_noteTitle)
                            noteTitle.visibility = View.VISIBLE
                            val noteText = findViewById<AppCompatTextView>(R.id.receiptDetail_noteText)
                            noteText.visibility = View.VISIBLE
                            noteText.text = viewerNote
                        }

                        // Only status id 1 offers the wallet button; any other status keeps the
                        // bottom background and the button hidden.
                        if (receipt.receiptStatusID == 1) {
                            val bottomBG = findViewById<View>(R.id.receiptDetail_bottomBG)
                            bottomBG.visibility = View.VISIBLE
                            val walletButton = findViewById<AppCompatButton>(R.id.receiptDetail_walletButton)
                            walletButton.visibility = View.VISIBLE
                            walletButton.setOnClickListener(WalletButtonListener(this@ReceiptDetailActivity))
                            val imagesView = findViewById<ConstraintLayout>(R.id.receiptDetail_imagesView)
                            val displayMetrics = resources.displayMetrics
                            // The dp values are converted to pixels by density; at density 2.0,
                            // top is 40 px and bottom is 200 px. The extra bottom padding is
                            // applied only in this branch, alongside the bottom background and the
                            // button.
                            val top = (20f * displayMetrics.density).toInt()
                            val bottom = (100f * displayMetrics.density).toInt()
                            imagesView.setPadding(0, top, 0, bottom)
                        }
                    } else {
                        // No usable receipt was returned, so the only button on this popup
                        // finishes the activity.
                        val popup = Popup()
                        popup.iconId = R.drawable.popup_icon_error
                        popup.title = getString(R.string.error_title_general)
                        popup.message = getString(R.string.error_message_general)
                        popup.primaryButton = getString(R.string.go_back)
                        popup.primaryButtonListener = { finish() }
                        popup.secondaryButton = ""
                        popup.show(supportFragmentManager, "Error")
                    }
                } catch (e: Exception) {
                    // Any exception while filling the views ends in the generic error popup
                    // instead of a crash.
                    Popup.showErrorPopup(getString(R.string.error_title_general), getString(R.string.error_message_general))
                }
            }

            // Handles a response the server marked as an error; the error body is expected to be a
            // receipt list carrying a header and an error text.
            override fun showErrorMessageFor(response: Response<List<ReceiptData>>) {
                try {
                    if (isFinishing)
                        return
                    val progressBar = findViewById<LoadingAnimation>(R.id.receiptDetail_progressBar)
                    progressBar.visibility = View.GONE
                    // errorBody().string() reads the body stream, so it is read once here and
                    // parsed below.
                    val jsonString = response.errorBody()?.string()
                    // Any parse failure becomes null, and the title and message then fall back to
                    // empty strings.
                    val receipts = try {
                        val jsonType = Types.newParameterizedType(List::class.java, ReceiptData::class.java)
                        App.currentApp.moshi.adapter<List<ReceiptData>>(jsonType).fromJson(jsonString ?: "")
                    } catch (_: Throwable) {
                        null
                    }
                    val receipt = receipts?.firstOrNull()
                    val header = receipt?.header ?: ""
                    val error = receipt?.error ?: ""
                    val popup = Popup()
                    popup.iconId = R.drawable.popup_icon_error
                    popup.title = header
                    popup.message = error
                    popup.primaryButton = getString(R.string.ok)
                    // Unlike the success-path popup, OK only dismisses the popup, and the user
                    // stays on this screen.
                    popup.primaryButtonListener = { popup.dismiss() }
                    popup.secondaryButton = ""
                    popup.show(supportFragmentManager, "Error")
                } catch (e: Exception) {
                    // If building or showing the popup throws, the base class's own error handling
                    // takes over.
                    super.showErrorMessageFor(response)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from another screen logs the view again.
        firebaseAnalytics.logEvent("screen_view", CommonHelpers.bundleWithTwoStrings("screen_name", "receipt_review", "screen_class", "receipt_review"))
    }

}
