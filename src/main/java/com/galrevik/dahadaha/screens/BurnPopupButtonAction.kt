/*
 * Click handler for the burn-code error popup: kind 0 and kind 1 both set RESULT_CODE_FINISH_MODE
 * on App.currentApp.currentActivity, finish it and dismiss the popup.
 */
package com.galrevik.dahadaha.screens

import android.view.View
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.popups.Popup

class BurnPopupButtonAction(private val kind: Int, private val popup: Popup) : (View) -> Unit {
    override fun invoke(view: View) {
        // Any kind other than 0 or 1 throws NullPointerException when the button is clicked.
        when(kind) {
            0 -> {
                App.currentApp.currentActivity!!.setResult(App.RESULT_CODE_FINISH_MODE)
                App.currentApp.currentActivity!!.finish()
                popup.dismiss()
            }
            1 -> {
                App.currentApp.currentActivity!!.setResult(App.RESULT_CODE_FINISH_MODE)
                App.currentApp.currentActivity!!.finish()
                popup.dismiss()
            }
            else -> throw NullPointerException()
        }
    }
}
