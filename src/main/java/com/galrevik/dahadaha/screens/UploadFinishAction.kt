/*
 * Popup button action that sets the finish-mode result on the popup's activity and finishes it.
 * The popup is not dismissed here, and activity!! throws if the popup has none.
 */
package com.galrevik.dahadaha.screens

import android.view.View

import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.popups.Popup

class UploadFinishAction(private val popup: Popup) : Function1<View, Unit> {
    override fun invoke(it: View) {
        popup.activity!!.setResult(App.RESULT_CODE_FINISH_MODE)
        popup.activity!!.finish()
    }
}
