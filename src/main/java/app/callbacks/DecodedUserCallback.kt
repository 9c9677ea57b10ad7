package app.callbacks

import android.webkit.ValueCallback
import app.util.CommonHelpers

/**
 * Decodes the current user read from sessionStorage
 */
class DecodedUserCallback(
    public val currentUserCallback: CurrentUserCallback,
    public val sessionValue: String
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        val status = value
        if (!status.isNullOrBlank() && status != "null") {

            currentUserCallback.loginCallback.activity.webView.evaluateJavascript(
                CommonHelpers.concatThreeStrings(
                    "decodeURIComponent(window.atob(",
                    status,
                    "));"
                ),
                SessionHashCallback(this)
            )
        }
    }
}
