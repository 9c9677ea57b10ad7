/*
 * Function-type click handler that runs the detail activity's checkPrecheck on each invocation.
 */
package app.callbacks

import android.view.View
import com.galrevik.dahadaha.screens.PromotionDetailActivity

class PromotionDetailClickAction(
    private val activity: PromotionDetailActivity
) : (View) -> Unit {

    override fun invoke(v: View) {
        activity.checkPrecheck()
    }
}
