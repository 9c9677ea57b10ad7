/*
 * Shared click handler that sets RESULT_CODE_FINISH_MODE on whichever activity
 * App.currentApp.currentActivity holds and finishes it; each !! throws if no activity is set.
 */
package com.galrevik.dahadaha.screens

import android.view.View
import com.galrevik.dahadaha.App

class GoBackHomeAction : (View) -> Unit {
    override fun invoke(view: View) {
        App.currentApp.currentActivity!!.setResult(App.RESULT_CODE_FINISH_MODE)
        App.currentApp.currentActivity!!.finish()
    }

    companion object {
        val instance = GoBackHomeAction()
    }
}
