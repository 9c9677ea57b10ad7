package app.callbacks

import android.webkit.ValueCallback
import org.json.JSONTokener

/**
 * Receives the decoded value and reads
 * the current user from sessionStorage
 */
class CurrentUserCallback(
    public val loginCallback: LoginActivityCallback
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        val status = value
        if (!status.isNullOrBlank() && status != "null") {
            loginCallback.activity.webView.evaluateJavascript(
                "sessionStorage.getItem(\"cds-current-user\")", DecodedUserCallback(
                    this,
                    JSONTokener(status).nextValue().toString()
                )
            )
        }
    }
}
