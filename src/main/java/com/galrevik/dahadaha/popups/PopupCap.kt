/*
 * Shows a non-cancelable voucher dialog built from voucherData, which must be set before the view
 * is created. The dialog shows the voucher's image, short description and redeem description. The
 * primary button shows a spinner, disables interaction when the host is a BaseActivity, opens the
 * cap promo code screen for the voucher's promotion, and dismisses. The secondary button opens the
 * promotion detail and dismisses. Without voucherData the texts are empty and a null promotion id
 * is passed on.
 */
package com.galrevik.dahadaha.popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.screens.BaseActivity
import com.joooonho.SelectableRoundedImageView

class PopupCap : DialogFragment() {

    var voucherData: VoucherData? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.popup_cap, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside touches cannot close the dialog, so only the two buttons
        // dismiss it.
        isCancelable = false

        // A 200×200 gray75 bitmap is shown until the voucher image loads.
        Glide.with(this)
                .load(voucherData?.imgUrl)
                .placeholder(Utils.colorToBitmap(R.color.gray75, 200, 200))
                .into(requireView().findViewById<SelectableRoundedImageView>(R.id.popup_cap_image_view))

        val titleComponent = requireView().findViewById<AppCompatTextView>(R.id.popup_cap_title)
        // A missing voucher or description leaves the title empty rather than null.
        titleComponent.text = voucherData?.shortDescription ?: ""

        val messageComponent = requireView().findViewById<AppCompatTextView>(R.id.popup_cap_message)
        messageComponent.text = voucherData?.redeemDescription ?: ""

        requireView().findViewById<AppCompatButton>(R.id.popup_cap_primary_button)
                .setOnClickListener(PopupCapButtonListener(0, this))

        requireView().findViewById<AppCompatButton>(R.id.pop_up_cap_secondary_button)
                .setOnClickListener(PopupCapButtonListener(1, this))
    }

    /**
     * Applies the app's DialogTheme style to this dialog.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Kind 0 is the primary button, and any other kind is the secondary button.
     */
    class PopupCapButtonListener(private val kind: Int, private val popup: PopupCap) : View.OnClickListener {
        override fun onClick(view: View?) {
            if (kind == 0) {
                // The spinner is shown and interaction blocked before navigation starts.
                popup.requireView().findViewById<ProgressBar>(R.id.popup_cap_loading).visibility = View.VISIBLE
                (popup.activity as? BaseActivity)?.disableInteraction()
                // This call takes the package name first, while navigateToPromotionDetail takes it
                // second.
                App.currentApp.navigateToCapPromoCodeScreen(App.currentApp.packageName, null, popup.voucherData?.promotionID)
                popup.dismiss()
            } else {
                App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName, popup.voucherData?.promotionID)
                popup.dismiss()
            }
        }
    }
}
