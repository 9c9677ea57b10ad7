/*
 * Shows a configurable message dialog. Callers set the icon, title, message, button labels and
 * click callbacks as properties before showing it. onViewCreated reads those properties once and
 * copies them into the inflated layout, and onResume sizes the window to 90% of the display width
 * on a transparent background. Each button gets a PopupButtonListener that runs its callback and
 * then dismisses the dialog. Companion helpers build and show an error variant and a
 * login-required variant on the current activity.
 */
package com.galrevik.dahadaha.popups

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.google.firebase.analytics.FirebaseAnalytics
import app.util.CommonHelpers

class Popup : DialogFragment() {

    /**
     * Receives the clicked view. If this callback throws, the click ends early and the dialog
     * stays open.
     */
    var primaryButtonListener: ((view: View) -> Unit)? = null
    var secondaryButtonListener: ((view: View) -> Unit)? = null
    /**
     * Null means the localized OK label is used. An empty string hides the button, which is how
     * showErrorPopup shows only one button.
     */
    var primaryButton: String? = null
    var secondaryButton: String? = null
    /**
     * An empty title hides the title view entirely.
     */
    var title: CharSequence = ""
    var message: CharSequence = ""
    var iconId: Int = R.drawable.popup_icon_info
    /**
     * When non-null, a screen_view analytics event is logged with this as screen_name each time
     * the view is created.
     */
    var analyticsScreenName: String? = null
    /**
     * Sent as screen_class and may be null.
     */
    var analyticsScreenClassOverride: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.popup_message, container, false)
    }

    override fun onResume() {
        super.onResume()

        val window = dialog?.window
        // The size is filled from the display. It stays at 0,0 if the display cannot be read.
        val size = Point()

        window?.let {
            val display = it.windowManager?.defaultDisplay
            display?.getSize(size)
        }

        // The width is 90% of the display width; for example, a 1080 px display gives 972. The
        // height follows the content.
        dialog?.window?.setLayout((size.x * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatImageView>(R.id.messagePopup_icon).setImageResource(iconId)

        val titleComponent = requireView().findViewById<AppCompatTextView>(R.id.messagePopup_title)
        titleComponent.text = title
        // Visibility is decided from the text just assigned, so an empty title collapses.
        titleComponent.visibility = if (titleComponent.text.isNotEmpty()) View.VISIBLE else View.GONE

        val messageComponent = requireView().findViewById<AppCompatTextView>(R.id.messagePopup_message)
        messageComponent.text = message

        val primaryButtonComponent = requireView().findViewById<AppCompatButton>(R.id.messagePopup_primaryButton)
        // A null label falls back to the OK string. A caller-supplied empty string stays empty and
        // hides the button on the next line.
        primaryButtonComponent.text = if (primaryButton == null) resources.getString(R.string.ok) else primaryButton
        primaryButtonComponent.visibility = if (primaryButtonComponent.text.isNotEmpty()) View.VISIBLE else View.GONE

        requireView().findViewById<AppCompatButton>(R.id.messagePopup_primaryButton)
                .setOnClickListener(PopupButtonListener(0, this))

        val secondaryButtonComponent = requireView().findViewById<AppCompatButton>(R.id.messagePopup_secondaryButton)
        // A null label falls back to the cancel string. An empty string hides the button.
        secondaryButtonComponent.text = if (secondaryButton == null) resources.getString(R.string.cancel) else secondaryButton
        secondaryButtonComponent.visibility = if (secondaryButtonComponent.text.isNotEmpty()) View.VISIBLE else View.GONE

        requireView().findViewById<AppCompatButton>(R.id.messagePopup_secondaryButton)
                .setOnClickListener(PopupButtonListener(1, this))

        // The isAdded check comes before activity!!, which is needed for the analytics instance.
        if (isAdded && analyticsScreenName != null) {
            val bundle = CommonHelpers.bundleWithString("screen_name", analyticsScreenName!!)
            bundle.putString("screen_class", analyticsScreenClassOverride)
            FirebaseAnalytics.getInstance(activity!!).logEvent("screen_view", bundle)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class PopupButtonListener(private val kind: Int, private val popup: Popup) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Kind 0 selects the primary callback, and any other kind selects the secondary one. A
            // null callback still dismisses.
            val listener = if (kind == 0) popup.primaryButtonListener else popup.secondaryButtonListener

            try {
                listener?.invoke(view!!)
            } catch (e: Exception) {
                return
            }

            try {
                // Any exception thrown while dismissing is ignored.
                popup.dismiss()
            }
            catch (ex: Exception) {
            }
        }
    }

    companion object {

        /**
         * Does nothing when there is no current activity. Failures from show are ignored.
         */
        fun showErrorPopup(errorTitle: String, errorMessage: String) {
            val activity = App.currentApp.currentActivity ?: return

            val messagePopup = Popup()
            messagePopup.iconId = R.drawable.popup_icon_error
            messagePopup.title = errorTitle
            messagePopup.message = errorMessage
            messagePopup.primaryButton = activity.getString(R.string.ok)
            // The empty label hides the secondary button, so only OK remains.
            messagePopup.secondaryButton = ""
            try {
                messagePopup.show(activity.supportFragmentManager, "Error")
            }
            catch (ex: Exception) {
            }
        }

        /**
         * The primary button leads to login. The secondary button has no callback, so it only
         * dismisses.
         */
        fun showNeedLoginPopup() {
            val activity = App.currentApp.currentActivity ?: return

            val popup = CommonHelpers.createPopupWithIcon(R.drawable.popup_icon_info)
            popup.title = activity.getString(R.string.log_in)
            popup.message = activity.getString(R.string.needlogin_message)
            popup.primaryButton = activity.getString(R.string.log_in)
            popup.primaryButtonListener = NavigateToLoginAction(activity)
            popup.secondaryButton = activity.getString(R.string.go_back)

            try {
                popup.show(activity.supportFragmentManager, "NeedLogin")
            }
            catch (ex: Exception) {
            }
        }

        /**
         * Implements Function1 so it can be assigned as a button callback. It ignores the view and
         * passes null plus the activity's package name.
         */
        private class NavigateToLoginAction(val activity: AppCompatActivity) : Function1<View, Unit> {
            override fun invoke(view: View) {
                App.currentApp.navigateToLogin(null, activity.packageName)
            }
        }
    }
}
