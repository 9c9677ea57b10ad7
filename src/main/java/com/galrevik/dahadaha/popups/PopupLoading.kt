package com.galrevik.dahadaha.popups

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.galrevik.dahadaha.R

/**
 * Dialog with a loading animation, shown while a request runs. It cannot be cancelled by the user;
 * the request's callback closes it with dismissPopup.
 */
class PopupLoading : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.popup_loading, container, false)
    }

    override fun onResume() {
        super.onResume()
        // A transparent background leaves only the animation visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Callbacks may arrive after the activity has saved its state, so the state loss is allowed.
     */
    fun dismissPopup() {
        dismissAllowingStateLoss()
    }
}
