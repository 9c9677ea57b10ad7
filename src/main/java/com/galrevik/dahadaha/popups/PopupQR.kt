/*
 * Shows a voucher code in a dialog, as text and, when the code is non-empty, as a QR image, and
 * routes the app onward when the dialog's button is pressed. The caller sets qrCode,
 * voucherDataInfo and comingScreen before the view is created. onViewCreated reads qrCode once to
 * fill the views. The click handler reads comingScreen and voucherDataInfo only when the button is
 * pressed. onResume sizes the window. Every button branch hands navigation to App.currentApp and
 * then dismisses the dialog.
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
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.VoucherData
import com.google.zxing.EncodeHintType
import net.glxn.qrgen.android.QRCode

class PopupQR: DialogFragment() {
    var buttonListener: ((View) -> Unit)? = null
    var voucherDataInfo:VoucherData? = null
    /**
     * Shown as text and encoded into the QR; an empty string leaves the QR image view untouched.
     */
    var qrCode:String = ""
    /**
     * Name of the screen that opened the popup, which decides where the button leads; null and
     * unrecognised names both fall back to refreshing content and going home.
     */
    var comingScreen:String? = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.popup_qr, container, false)
    }

    override fun onResume() {
        super.onResume()

        val size = Point()
       dialog?.window?.windowManager?.defaultDisplay?.getSize(size)

        // Width is 90% of the display width read above, so 1080 px becomes 972 px; height wraps
        // the content, and the transparent drawable replaces the default dialog window background.
        dialog?.window?.setLayout((size.x * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val codeTextView = requireView().findViewById<AppCompatTextView>(R.id.popupQr_code)
        codeTextView.text = qrCode

        // CLOSE/BACK BUTTON
        val popupButton = requireView().findViewById<AppCompatButton>(R.id.popupQr_button)
        popupButton.setOnClickListener { view ->
            comingScreen?.let {
                // PromotionDetailScreen and OtpScreen both reopen the promotion detail for
                // voucherDataInfo's promotionID, which is null if no voucher was set;
                // WalletListScreen flags the wallet to be shown before going home; the other cases
                // flag content for refresh and go home.
                when (it) {
                    "PromoCodeScreen" -> {
                        App.currentApp.setContentNeedRefresh()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        dismiss()
                    }
                    "PromotionDetailScreen" -> {
                        App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName, voucherDataInfo?.promotionID)
                        dismiss()
                    }
                    "WalletListScreen" -> {
                        App.currentApp.setWalletShow()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        dismiss()
                    }
                    "HomeScreen" -> {
                        App.currentApp.setContentNeedRefresh()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        dismiss()
                    }
                    "OtpScreen" -> {
                        App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName, voucherDataInfo?.promotionID)
                        dismiss()
                    }
                    else -> {
                        App.currentApp.setContentNeedRefresh()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        dismiss()
                    }
                }
            } ?: kotlin.run {
                    App.currentApp.setContentNeedRefresh()
                    App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                    dismiss()
                }
            }

        // QR
        val qrSize = Utils.dpToPx(context!!, 161f)
            if (qrCode.isNotEmpty()) {
                val qrImageView = requireView().findViewById<AppCompatImageView>(R.id.popupQr_qr)
                // Square bitmap qrSize pixels per side; the MARGIN hint of 0 asks ZXing for no
                // quiet-zone border, so the code fills the image.
                val qrCodeImage = QRCode.from(qrCode).withSize(qrSize, qrSize).withHint(EncodeHintType.MARGIN, 0)
                qrImageView.setImageBitmap(qrCodeImage.bitmap())
            }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
