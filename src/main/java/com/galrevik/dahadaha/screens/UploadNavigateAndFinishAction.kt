/*
 * Popup button action chosen by code. 0 opens the app's notifications screen, then finishes the
 * activity with the finish-mode result. 1 and 2 only finish with that result, and other codes do
 * nothing.
 */
package com.galrevik.dahadaha.screens

import android.view.View

import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.popups.Popup

class UploadNavigateAndFinishAction(
        private val action: Int,
        private val popup: Popup
) : Function1<View, Unit> {
    override fun invoke(it: View) {
        when(action) {
            0 -> {
                // Navigation starts before the activity is finished; activity!! throws if the
                // popup has no activity.
                App.currentApp.navigateToNotifications(App.currentApp.packageName)
                popup.activity!!.setResult(App.RESULT_CODE_FINISH_MODE)
                popup.activity!!.finish()
            }
            1 -> {
                popup.activity!!.setResult(App.RESULT_CODE_FINISH_MODE)
                popup.activity!!.finish()
            }
            2 -> {
                popup.activity!!.setResult(App.RESULT_CODE_FINISH_MODE)
                popup.activity!!.finish()
            }
        }
    }
}
