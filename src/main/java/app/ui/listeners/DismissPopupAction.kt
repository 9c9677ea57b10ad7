/*
 * Function-type click handler that dismisses its popup, whichever view triggered it.
 */
package app.ui.listeners

import android.view.View
import com.galrevik.dahadaha.popups.Popup

class DismissPopupAction(
    private val popup: Popup
) : (View) -> Unit {

    override fun invoke(v: View) {
        popup.dismiss()
    }
}
