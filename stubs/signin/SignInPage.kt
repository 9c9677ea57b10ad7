/*
 * Stand-in for the web sign-in page that LoginActivity shows (a sign-in service, which can't be
 * had). Under Robolectric a WebView runs no JavaScript: ShadowWebView records each
 * evaluateJavascript call with its callback. This plays the page: the user signs in (or signs up,
 * or saves the profile) and the page goes on to close.html; each read the app then makes of the
 * page's storage is answered with the user's values (user.json) as the page holds them: the uuid
 * and the user base64-encoded from their URI encoding, and a hashed uuid, each handed back
 * JSON-encoded, as evaluateJavascript does.
 */
package stubs.signin

import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import org.robolectric.Shadows.shadowOf

object SignInPage {

    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** The page in [webView] signs the user in and closes; then answers the app's reads. */
    fun signIn(webView: WebView, userFile: File = File("stubs/signin/user.json")) {
        val page = JsonParser.parseString(userFile.readText()).asJsonObject
        val session = mapOf(
            "cds-current-user-uuid" to base64(uriEncode(page["uuid"].asString)),
            "cds-current-user" to base64(uriEncode(gson.toJson(JsonObject().apply { add("user", page["user"]) }))),
            "cds-hashed-uuid" to page["hashedUuid"].asString
        )
        val shadow = shadowOf(webView)
        val origin = shadow.lastLoadedUrl.substringBeforeLast('/')
        shadow.webViewClient.doUpdateVisitedHistory(webView, "$origin/close.html", false)
        var answered: ValueCallback<String>? = null
        while (true) {
            val callback = shadow.lastEvaluatedJavascriptCallback ?: break
            if (callback === answered) break
            answered = callback
            callback.onReceiveValue(evaluate(shadow.lastEvaluatedJavascript, session))
        }
    }

    /** The few expressions the app evaluates, as the page's JavaScript would answer them. */
    private fun evaluate(script: String, session: Map<String, String>): String {
        Regex("""^sessionStorage\.getItem\("([^"]*)"\)$""").find(script)?.let {
            return session[it.groupValues[1]]?.let(gson::toJson) ?: "null"
        }
        Regex("""^decodeURIComponent\(window\.atob\((".*")\)\);?$""").find(script)?.let {
            val encoded = gson.fromJson(it.groupValues[1], String::class.java)
            val decoded = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
            return gson.toJson(URLDecoder.decode(decoded.replace("+", "%2B"), "UTF-8"))
        }
        return "null"
    }

    private fun uriEncode(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
