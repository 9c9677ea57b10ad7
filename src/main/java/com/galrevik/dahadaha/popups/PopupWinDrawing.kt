/*
 * Shows a dialog with the consumer's name, surname and formatted phone number, plus an HTML
 * agreement text with clickable links. The agreement text comes from codeData when it is set,
 * otherwise from promData. The caller fills the public fields before showing the dialog, and
 * WinDrawingSubmitListener reads them when continue is pressed. onViewCreated runs before
 * onResume, so any data it decodes from the activity intent is what onResume then renders. The
 * agreement checkbox goes to WinDrawingCheckListener, continue goes to WinDrawingSubmitListener,
 * and the two other buttons each get a PopupActionListener.
 */
package com.galrevik.dahadaha.popups

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment

import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.CheckCodeResponse
import com.galrevik.dahadaha.models.PromotionData
import com.google.gson.Gson

import app.ui.listeners.WinDrawingCheckListener

class PopupWinDrawing: DialogFragment() {

    /**
     * When non-null, the agreement text comes from its drawingText, and the submit listener takes
     * the burn-code path instead of direct win or collect.
     */
    var codeData: CheckCodeResponse? = null
    var promData: PromotionData? = null

    /**
     * Sent as the pincode of the drawing log, as an empty string when null, and of the burn
     * request.
     */
    var givenPincode: String? = null
    var phoneNumber: String? = null
    /**
     * Becomes the logged promotionId only when promData has no promotionID.
     */
    var promoID: Int? = null
    /**
     * Read only when codeData is null: true sends a direct-win request, false a direct-collect
     * one.
     */
    var isDirectWin: Boolean = false
    /**
     * Sent as the token of burn and direct-win requests; only the burn request turns null into an
     * empty string.
     */
    var otpPincode: String? = ""
    var comingScreen: String? = ""
    /**
     * Sent as the comment of a direct-win request.
     */
    var commentText : String? = ""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.popup_win_drawing, container, false)
    }

    override fun onResume() {
        super.onResume()
        // phoneNumber is rewritten only when the consumer has an msisdn; otherwise it keeps
        // whatever value it already had.
        App.currentApp.currentConsumer?.msisdn?.let {
            phoneNumber = Utils.formattedNumber(it)
        }
        // Listeners are reassigned on every resume; each setter replaces the previous listener, so
        // repeated resumes do not stack them.
        requireView().findViewById<AppCompatCheckBox>(R.id.winDrawing_aggreement_checkBox).setOnCheckedChangeListener(
            WinDrawingCheckListener(
                this
            )
        )
        requireView().findViewById<AppCompatButton>(R.id.winDrawing_continue_with_info_button)
            .setOnClickListener(WinDrawingSubmitListener(this))
        // Both secondary buttons share PopupActionListener and differ only by the integer passed
        // along with the fragment.
        requireView().findViewById<AppCompatButton>(R.id.winDrawing_exit_and_update_info_button)
            .setOnClickListener(
                PopupActionListener(
                    0,
                    this
                )
            )
        requireView().findViewById<AppCompatButton>(R.id.winDrawing_use_later_button)
            .setOnClickListener(
                PopupActionListener(
                    1,
                    this
                )
            )
        requireView().findViewById<AppCompatTextView>(R.id.winDrawing_user_name_textView).text =
            App.currentApp.currentConsumer?.name
        requireView().findViewById<AppCompatTextView>(R.id.winDrawing_surName_textView).text =
            App.currentApp.currentConsumer?.surname
        requireView().findViewById<AppCompatTextView>(R.id.winDrawing_user_phone_number_textView).text =
            phoneNumber
        // Without LinkMovementMethod, links in the HTML agreement would not respond to taps.
        requireView().findViewById<AppCompatTextView>(R.id.winDrawing_aggrement_textView).movementMethod =
            LinkMovementMethod.getInstance()
        // codeData takes precedence over promData; if both are null the agreement text is empty.
        if (codeData != null) {
            requireView().findViewById<AppCompatTextView>(R.id.winDrawing_aggrement_textView)
                .setText(
                    HtmlCompat.fromHtml(
                        codeData?.drawingText ?: "",
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                )

        } else {
            requireView().findViewById<AppCompatTextView>(R.id.winDrawing_aggrement_textView)
                .setText(
                    HtmlCompat.fromHtml(
                        promData?.drawingText ?: "",
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // codeData is re-read from the intent's CheckCodeData JSON only when it is already set; if
        // the extra is absent, the current value stays.
        if (codeData != null) {
            val checkCodeDataStr = activity?.intent?.getStringExtra("CheckCodeData")
            if (checkCodeDataStr != null) {
                codeData = App.currentApp.moshi.adapter(CheckCodeResponse::class.java)
                    .fromJson(checkCodeDataStr)
            }
        } else {
            val gson = Gson()
            // Gson returns null for a null string, so a missing promotionData extra falls back to
            // the existing promData.
            promData = gson.fromJson(
                activity?.intent?.getStringExtra("promotionData"),
                PromotionData::class.java
            ) ?: promData

        }

    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
