/*
 * Click handler with the same steps as FinishCurrentActivityAction: the current activity first
 * gets App.RESULT_CODE_FINISH_MODE as its result, then is finished.
 */
package app.ui.listeners

import android.view.View
import app.util.CommonHelpers
import com.galrevik.dahadaha.App

object FinishCurrentActivityClickAction : (View) -> Unit {
    override fun invoke(v: View) {
        CommonHelpers.setCurrentActivityResult(App.Companion, App.RESULT_CODE_FINISH_MODE)
        CommonHelpers.finishCurrentActivity(App.Companion)
    }
}
