/*
 * Invokable click action that closes the given popup; it ignores the clicked view.
 */
package app.ui.listeners

import android.view.View
import com.galrevik.dahadaha.popups.Popup

class DismissPopupClickAction(
    private val popup: Popup
) : (View) -> Unit {

    override fun invoke(v: View) {
        popup.dismiss()
    }
}
