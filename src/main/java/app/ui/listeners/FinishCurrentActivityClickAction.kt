package app.ui.listeners

import android.view.View
import app.util.CommonHelpers
import com.galrevik.dahadaha.App

object ShowAppSetupAction : (View) -> Unit {
    override fun invoke(v: View) {
        CommonHelpers.setCurrentActivityResult(App.Companion, 32)
        CommonHelpers.finishCurrentActivity(App.Companion)
    }
}
