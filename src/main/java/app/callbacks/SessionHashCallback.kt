package app.callbacks

import android.webkit.ValueCallback

/**
 * Receives the decoded user data and reads
 * the hashed user id from sessionStorage
 */
class SessionHashCallback(
    val userCallback: DecodedUserCallback
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        if (!value.isNullOrBlank() && value != "null") {
            userCallback.currentUserCallback.loginCallback.activity.webView.evaluateJavascript(
                "sessionStorage.getItem(\"cds-hashed-uuid\")", UserDataCallback(this, value)
            )
        }
    }
}
