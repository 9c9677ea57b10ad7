/*
 * Second step of the login WebView chain. It takes the decoded text out of its JSON quoting and
 * keeps it as the cdsuuid. It then reads the stored current user, whose result goes to
 * DecodedUserCallback. A blank or "null" result ends the chain.
 */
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
        if (!value.isNullOrBlank() && value != "null") {
            loginCallback.activity.webView.evaluateJavascript(
                "sessionStorage.getItem(\"cds-current-user\")", DecodedUserCallback(
                    this,
                    JSONTokener(value).nextValue().toString()
                )
            )
        }
    }
}
