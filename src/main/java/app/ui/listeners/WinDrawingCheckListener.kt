/*
 * The continue button is looked up again on every change through requireView, which throws if the
 * popup's view does not exist yet, so this listener must fire only while that view is created.
 */
package app.ui.listeners

import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatButton
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.popups.PopupWinDrawing

/** Enables or disables the continue button when the checked state changes */
class WinDrawingCheckListener(
    private val drawing: PopupWinDrawing
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val continueBtn: AppCompatButton =
            drawing.requireView().findViewById(R.id.winDrawing_continue_with_info_button)
        continueBtn.isEnabled = isChecked
    }
}
