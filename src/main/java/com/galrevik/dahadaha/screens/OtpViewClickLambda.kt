/*
 * Handles a View click for one of two targets chosen by kind. Kind 0 casts target to OtpActivity,
 * sets the finish-mode result and finishes it. Kind 1 dismisses a Popup. Other kinds throw
 * NullPointerException.
 */
package com.galrevik.dahadaha.screens

import android.view.View
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.popups.Popup
import kotlin.jvm.internal.Lambda

class OtpViewClickLambda(
    val kind: Int,
    val target: Any,
) : Lambda<Unit>(1),
    Function1<View, Unit> {
    override fun invoke(view: View) {
        when (kind) {
            0 -> {
                (target as OtpActivity).setResult(App.RESULT_CODE_FINISH_MODE)
                target.finish()
                return Unit
            }

            1 -> {
                (target as Popup).dismiss()
                return Unit
            }

            else -> throw NullPointerException()
        }
    }
}
