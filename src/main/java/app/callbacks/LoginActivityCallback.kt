/*
 * First step of the login WebView chain. The raw script result arrives as a JSON-quoted string, so
 * it is spliced in directly as a JavaScript string literal for base64 and URI decoding, and the
 * result goes to CurrentUserCallback.
 */
package app.callbacks

import android.webkit.ValueCallback
import app.util.CommonHelpers
import com.galrevik.dahadaha.screens.LoginActivity

/** Decodes the value read in the login webview */
class LoginActivityCallback(
    public val activity: LoginActivity
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        if (!value.isNullOrBlank() && value != "null") {
            activity.webView.evaluateJavascript(
                CommonHelpers.concatThreeStrings(
                    "decodeURIComponent(window.atob(",
                    value,
                    "));"
                ),
                CurrentUserCallback(this)
            )
        }
    }
}
