/*
 * Popup button action that sets the finish-mode result, finishes the popup's activity, then
 * dismisses the popup. activity!! throws if the popup has no activity.
 */
package com.galrevik.dahadaha.screens

import android.view.View

import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.popups.Popup

class UploadFinishAndDismissAction(private val popup: Popup) : Function1<View, Unit> {
    override fun invoke(it: View) {
        popup.activity!!.setResult(App.RESULT_CODE_FINISH_MODE)
        popup.activity!!.finish()
        popup.dismiss()
    }
}
