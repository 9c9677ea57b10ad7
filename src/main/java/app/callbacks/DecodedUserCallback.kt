/*
 * Third step of the chain. The stored current-user value, still a JSON-quoted string, is spliced
 * in as a string literal to be base64 and URI decoded, and the result goes to SessionHashCallback.
 * A blank or "null" value stops the chain here.
 */
package app.callbacks

import android.webkit.ValueCallback
import app.util.CommonHelpers

/**
 * Decodes the current user read from sessionStorage
 */
class DecodedUserCallback(
    public val currentUserCallback: CurrentUserCallback,
    public val cdsuuid: String
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        if (!value.isNullOrBlank() && value != "null") {

            currentUserCallback.loginCallback.activity.webView.evaluateJavascript(
                CommonHelpers.concatThreeStrings(
                    "decodeURIComponent(window.atob(",
                    value,
                    "));"
                ),
                SessionHashCallback(this)
            )
        }
    }
}
