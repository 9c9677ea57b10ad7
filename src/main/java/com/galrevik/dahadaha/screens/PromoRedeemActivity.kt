/*
 * Collects a phone number to redeem a voucher that arrives as JSON in the launching intent. A
 * TextWatcher spaces the digits as they are typed and enables submit at full length. Submit checks
 * the digits, asks for confirmation in a popup, then sends a SetCellularDataRequest whose reply
 * goes to RedeemPromoCallback. Interaction stays disabled, which also blocks Back, until that
 * callback re-enables it.
 */
package com.galrevik.dahadaha.screens

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.text.HtmlCompat
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.SetCellularDataRequest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.NavbarView

class PromoRedeemActivity : BaseActivity() {
        /**
         * Read when building the request and by RedeemPromoCallback for its analytics events;
         * stays null when the intent lacks the VoucherData extra.
         */
        var voucherData: VoucherData? = null

    override fun onBackPressed() {
        if (isInteractionEnable) {
            super.onBackPressed()
        }
    }

    // Groups the typed phone number with spaces and enables submit once it is complete.
    inner class TextChangeListener: TextWatcher {
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            val editText = findViewById<AppCompatEditText>(R.id.promoRedeem_editText)
            val textString = editText.text.toString()
            // Text ending in a space, as after deleting the digit that followed one, is left
            // alone, and the button keeps its previous enabled state.
            if (textString.endsWith(" ")) {
                return
            }
            val length = textString.length
            // Inserts a space before the digit just typed: entering 5341234567 gives 534 1, then
            // 534 123 4, then 534 123 45 6, and finally 534 123 45 67. setText re-enters this
            // listener, but each new length matches none of these cases.
            if (length == 4 || length == 8 || length == 11) {
                editText.setText(StringBuilder(textString).insert(textString.length - 1, " ").toString())
                // Moves the cursor to the end so typing continues after the inserted space.
                findViewById<AppCompatEditText>(R.id.promoRedeem_editText).setSelection(findViewById<AppCompatEditText>(R.id.promoRedeem_editText).text?.length ?: 0)
            }
            // Thirteen is ten digits plus three spaces.
            findViewById<Button>(R.id.promoRedeem_submitButton).isEnabled = length == 13
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_redeem)

        // Without this extra, no watcher is attached and voucherData stays null.
        intent.getStringExtra("VoucherData")?.let { jsonString ->
            voucherData = App.currentApp.moshi.adapter(VoucherData::class.java).fromJson(jsonString)
            findViewById<NavbarView>(R.id.promoRedeem_navbar)?.type = NavbarView.Type.Back

            val phoneNumberEditText = findViewById<AppCompatEditText>(R.id.promoRedeem_editText)
            phoneNumberEditText.addTextChangedListener(TextChangeListener())
        }

    }

    override fun onResume() {
        super.onResume()

        firebaseAnalytics.logEvent("screen_view", Bundle().apply {
            putString("screen_name", "phone_input")
            putString("screen_class", "mobile_redeem")
        })
    }

    fun submitButtonIsTapped(view: View) {
        val phoneNumberEditText = findViewById<AppCompatEditText>(R.id.promoRedeem_editText)
        val phoneNumberText = phoneNumberEditText.text.toString()
        val phoneNumberString = phoneNumberText.replace(" ", "")
        // Spaces are stripped first; the number must then have exactly ten digits, start with 5,
        // and have 0, 3, 4, 5 or 6 as its second digit.
        if (phoneNumberString.length != 10 || phoneNumberString[0] != '5' || (phoneNumberString[1] != '3' && phoneNumberString[1] != '4'
                    && phoneNumberString[1] != '5' && phoneNumberString[1] != '6' && phoneNumberString[1] != '0')
        ) {
            Popup.showErrorPopup("", getString(R.string.entered_phone_number_is_not_valid))
            return
        }
        val popup = Popup()
        popup.iconId = R.drawable.popup_icon_info
        popup.title = getString(R.string.is_phone_number_correct)
        popup.message = HtmlCompat.fromHtml(getString(R.string.confirm_phone_number_message, phoneNumberText), HtmlCompat.FROM_HTML_MODE_LEGACY)
        popup.primaryButton = getString(R.string.i_confirm_phone_number)
        // Runs only after the user confirms; the number is read from the field again, and this
        // refers to the activity, which the callback needs for its views and voucherData.
        popup.primaryButtonListener = { view ->
            val loadingProgressBar = findViewById<ProgressBar>(R.id.promoRedeem_submitLoading)
            loadingProgressBar.visibility = View.VISIBLE

            disableInteraction()
            val setCellularDataRequest = SetCellularDataRequest().also {
                it.cdsuuid = App.currentApp.currentConsumer?.cdsuuid
                it.voucherCode = voucherData?.voucher
                it.phoneNumber = (findViewById<AppCompatEditText>(R.id.promoRedeem_editText)).text.toString().replace(" ", "")
                it.prizeID = voucherData?.prizeId
            }
            ApiClient.shared.setCellularData(setCellularDataRequest).enqueue(RedeemPromoCallback(this))
        }
        popup.secondaryButton = getString(R.string.edit_phone_number)
        popup.show(supportFragmentManager, "ConfirmPhone")
    }
}
