/*
 * Listener that only dismisses its popup; it is the try-again button of the checkOtp error popup.
 */
package com.galrevik.dahadaha.screens

import android.view.View
import com.galrevik.dahadaha.popups.Popup

class SubmitDismissAction(private val popup: Popup) : (View) -> Unit {
    override fun invoke(view: View) {
        popup.dismiss()
    }
}
