/*
 * Supplies two shared listeners that PopupPrize attaches to its error popups; either one ignores
 * the clicked view.
 */
package com.galrevik.dahadaha.popups

import android.view.View
import com.galrevik.dahadaha.App

// Popup button listener that closes the current activity.
class FinishActivityListener private constructor() : (View) -> Unit {

    override fun invoke(view: View) {
        // This throws if the app tracks no current activity at click time.
        App.currentApp.currentActivity!!.finish()
    }

    companion object {
        val forForbidden = FinishActivityListener()
        val forScantAmount = FinishActivityListener()
    }
}
