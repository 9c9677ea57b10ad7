/*
 * Button listener that only dismisses the popup it was built with; it is the try-again handler of
 * the direct-collect error popup.
 */
package com.galrevik.dahadaha.screens

import android.view.View
import com.galrevik.dahadaha.popups.Popup

class DirectCollectDismissAction(private val popup: Popup) : (View) -> Unit {
    override fun invoke(view: View) {
        popup.dismiss()
    }
}
