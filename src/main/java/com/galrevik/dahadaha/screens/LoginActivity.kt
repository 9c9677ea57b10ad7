/*
 * Hosts the web-based sign-in flow in a full-screen WebView. It opens either an intent-supplied
 * URL that passes the https and host check, or the default login page. PageWebViewClient drives
 * the flow: on every history update it writes device details into the page's localStorage, and
 * when the main WebView reaches a URL containing close.html it reads the current user id from
 * sessionStorage through LoginActivityCallback and finishes. PopupWebChromeClient turns
 * page-opened windows into a second WebView stacked over the main one and tracked in popupWebView,
 * which back presses, a recognized finish URL, rewards-domain navigation and external links
 * remove. Listed hosts load in place, other links go to an ACTION_VIEW intent, and screen views
 * and sign-in events are reported to Firebase Analytics, with page scripts also reporting through
 * AnalyticsWebInterface.
 */
package com.galrevik.dahadaha.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.appsflyer.AppsFlyerLib
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.R
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import app.callbacks.LoginActivityCallback
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

/**
 * JavaScript is enabled on both the main and popup WebViews, so the lint warning is suppressed for
 * the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
class LoginActivity : BaseActivity() {

    /**
     * Assigned in onCreate. Every client callback and lifecycle override reads it, so none of them
     * may run before onCreate has set it.
     */
    lateinit var webView: WebView
    /**
     * Holds the newest page-opened window, or null when none is tracked. Each removal path sets it
     * back to null so that the next back press acts on the main WebView.
     */
    private var popupWebView: WebView? = null

    private var context: Context = this

    override fun getAssets(): AssetManager {
        return resources.assets
    }

    @Suppress("SpellCheckingInspection")
    private fun writeToLocalStorage() {

        val brand: String = Build.BRAND
        val deviceId: String = Build.ID
        val model: String = Build.MODEL
        val osVersion: String = Build.VERSION.RELEASE

        webView.evaluateJavascript("localStorage.setItem(\"ApplicationVersion\", \"1.1.11\")", null)
        webView.evaluateJavascript("localStorage.setItem(\"DeviceBrand\", \"${brand}\")", null)
        webView.evaluateJavascript("localStorage.setItem(\"DeviceId\", \"${deviceId}\")", null)
        webView.evaluateJavascript("localStorage.setItem(\"DeviceModel\", \"${model}\")", null)
        webView.evaluateJavascript("localStorage.setItem(\"OS\", \"ANDROID\")", null)
        webView.evaluateJavascript("localStorage.setItem(\"OSVersion\", \"${osVersion}\")", null)
    }

    private fun readUserData() {
        // The result is delivered asynchronously to LoginActivityCallback as the script's
        // JSON-encoded value. The caller finishes the activity right after this call, so the
        // callback runs after finish has been requested.
        webView.evaluateJavascript("sessionStorage.getItem(\"cds-current-user-uuid\")", LoginActivityCallback(this))
    }

    /**
     * Matches the domain itself or any subdomain, ignoring case. For domain google.com,
     * "Accounts.Google.com" lowercases and matches through the ".google.com" suffix, while
     * "notgoogle.com" fails because the suffix needs the dot. A null host never matches.
     */
    private fun isHostOf(host: String?, domain: String): Boolean {
        if (host == null) return false
        val h = host.lowercase(Locale.US)
        return h == domain || h.endsWith(".$domain")
    }

    private fun isLoyaltyUrl(uri: Uri): Boolean {
        // A null scheme makes equals return false, so URLs without a scheme are rejected along
        // with non-https ones.
        return uri.scheme.equals("https", ignoreCase = true) && isHostOf(uri.host, "rewards.example")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        webView = WebView(context)
        webView.layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // These two settings make window.open and target=_blank go to
        // PopupWebChromeClient.onCreateWindow instead of loading in the same WebView.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.setAppCacheEnabled(false)
        // Together with clearCache below, this makes each launch fetch the pages from the network.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        webView.webViewClient = PageWebViewClient()
        webView.webChromeClient = PopupWebChromeClient()

        // Page scripts reach this object as window.AnalyticsWebInterface. Only its
        // @JavascriptInterface method logEvent can be called from JavaScript.
        webView.addJavascriptInterface(AnalyticsWebInterface(this.firebaseAnalytics, this), "AnalyticsWebInterface")

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // CookieManager is process-wide, so accepting cookies also covers the popups. The
        // third-party setting, by contrast, is applied per WebView and is set here only for the
        // main one.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        findViewById<ConstraintLayout>(R.id.login_mainLayout).addView(webView)
        // The WebView is added after the layout's own children, so the progress bar is raised
        // again to stay visible above it.
        findViewById<ConstraintLayout>(R.id.login_mainLayout).bringChildToFront(findViewById(R.id.login_progressBar))

        webView.clearCache(true)

        // loadUrl returns Unit, so the let block never yields null. The run branch therefore
        // handles only a missing extra or one rejected by isLoyaltyUrl.
        intent.getStringExtra("url")?.takeIf { isLoyaltyUrl(Uri.parse(it)) }?.let {

            webView.loadUrl(it)

        } ?: run {

            // form feeds both the screen name and the page path. For example, "login" gives
            // screen_name cds_login and the page login.html.
            val form  = "login"

            firebaseAnalytics.logEvent("screen_view", Bundle().apply {
                putString("screen_name", "cds_$form")
                putString("screen_class", "cds")
            })

            webView.loadUrl("https://www.rewards.example/oauthv3/$form.html")
        }
    }

    override fun onBackPressed() {
        // Back first dismisses a tracked popup, then walks the main WebView's history. It leaves
        // the activity only when neither step applies.
        if (popupWebView != null) {
            popupWebView?.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.login_mainLayout).removeView(popupWebView)
            popupWebView = null;
        } else {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        // pauseTimers is global to every WebView in the process, so the resumeTimers call in
        // onResume has to pair with it or JavaScript timers stay stopped.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    /**
     * One instance is attached to the main WebView and a new one to each popup. Callbacks that
     * should act only on the main page compare view against webView.
     */
    inner class PageWebViewClient : WebViewClient() {

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {

            Log.e("UpdateVisitedHist Url", url ?: "")

            // Always targets the main WebView, even when the history update came from a popup.
            writeToLocalStorage()

            if (view == webView) {

                val urlLow = url?.lowercase(Locale.US) ?: ""

                // The match is case-insensitive, so a path ending in Close.html also ends the
                // flow. Returning here skips the call to super.
                if (urlLow.contains("close.html")) {
                    readUserData()
                    finish()
                    return
                }
            }
            super.doUpdateVisitedHistory(view, url, isReload)
        }


        override fun onPageFinished(view: WebView?, url: String?) {
            // The spinner is hidden on every finished page, from either WebView.
            findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.GONE

            Log.e("onPageFinished Url", url ?: "")

            // A URL containing the finish_event path closes any tracked popup and skips super. All
            // other URLs go to the default handler.
            if(url != null && url.contains("rpxnow.com/facebook/finish_event")) {
                if(popupWebView != null) {
                    popupWebView?.visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.login_mainLayout).removeView(popupWebView)
                    popupWebView = null;
                }
            } else
                super.onPageFinished(view, url)
        }

        @Suppress("DEPRECATION")
        override fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?) {
            Log.e("OnPageStarted Url", url ?: "")

            // The suffixes are tested in order login, register, user profile, and only the first
            // match is logged. After that, the spinner is shown for every page start.
            if(url?.contains(ApiClient.URL_SUFFIX_BASE) == true){
                if(url.contains(ApiClient.URL_SUFFIX_LOGIN)){
                    firebaseAnalytics.logEvent("screen_view", Bundle().apply {
                        putString("screen_name", "cds_login")
                        putString("screen_class", "cds")
                    })
                }else
                if(url.contains(ApiClient.URL_SUFFIX_REGISTER)){
                    firebaseAnalytics.logEvent("screen_view", Bundle().apply {
                        putString("screen_name", "cds_signup")
                        putString("screen_class", "cds")
                    })
                }else
                if(url.contains(ApiClient.URL_SUFFIX_USER_PROFILE)) {
                    firebaseAnalytics.logEvent("screen_view", Bundle().apply {
                        putString("screen_name", "cds_myinfo")
                        putString("screen_class", "cds")
                    })
                }
            }
            findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.VISIBLE
            super.onPageStarted(view, url, bitmap)
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            val uri = Uri.parse(url)
            val host = uri.host

            Log.e("shouldOverrideUrl", host ?: "")

            if(host != null) {
                val bundle = Bundle()
                val fullUrl = uri.toString()
                // Both checks use contains on the host and the whole URL. A twitter host URL needs
                // both oauth_token and oauth_verifier before a login with auth_method twitter is
                // logged.
                if (host.contains("m.facebook.com") && fullUrl.contains("oauth") && fullUrl.contains("ret=login")) {
                   bundle.putString("auth_method", "facebook")
                    firebaseAnalytics.logEvent("login", bundle)
                } else if (host.contains("twitter") && fullUrl.contains("oauth_token") && fullUrl.contains("oauth_verifier")) {
                    bundle.putString("auth_method", "twitter")
                    firebaseAnalytics.logEvent("login", bundle)
                }
            }

            when {
                // Branches are tried top to bottom and the first match wins, so a host listed in
                // several branches is handled by the earliest one. Only this rewards branch closes
                // a tracked popup before loading; the provider branches keep the popup and just
                // show the spinner.
                isHostOf(host, "rewards.example") -> {
                    if(popupWebView != null) {
                        popupWebView?.visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.login_mainLayout).removeView(popupWebView)
                        popupWebView = null;
                    }
                    findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.VISIBLE
                    return false;
                }
                // Facebook
                isHostOf(host, "facebook.com")
                || isHostOf(host, "rpxnow.com")
                || isHostOf(host, "sso.partner.example") -> {
                    findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.VISIBLE
                    return false;
                }
                // google
                isHostOf(host, "google.com")
                || isHostOf(host, "apple.com")
                || isHostOf(host, "rapple.com") -> {
                    findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.VISIBLE
                    return false;
                }
                // twitter
                isHostOf(host, "twitter.com")
                || isHostOf(host, "sso.partner.example")
                || host?.contains("twitter") == true -> {
                    findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.VISIBLE
                    return false;
                }
                // youtube
                isHostOf(host, "youtube.com")
                || isHostOf(host, "sso.partner.example")
                || host?.contains("youtube") == true -> {
                    findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.VISIBLE
                    return false;
                }
            }
            // pass link to browser
            try {
                // Any host that matched no branch leaves the app. This includes a URL with no
                // host, such as a mailto: link, because every isHostOf test fails on null. Any
                // popup is closed and the spinner is hidden before the intent is sent.
                if(popupWebView != null) {
                    popupWebView?.visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.login_mainLayout).removeView(popupWebView)
                    popupWebView = null;
                }
                findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.GONE

                val linkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
                if (((linkIntent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) and ((linkIntent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0)) {
                    view.context.startActivity(linkIntent)
                }

                // true is returned whether or not startActivity throws, so the WebView never loads
                // such a URL itself.
                return true
            }
            catch (ex: Exception) {

            }

            return true
        }
    }

    /**
     * Each popup gets its own instance of this client, so windows opened from a popup also come
     * through onCreateWindow.
     */
    inner class PopupWebChromeClient : WebChromeClient() {

        /**
         * The new WebView is placed into the WebViewTransport carried by resultMsg, and
         * sendToTarget lets WebView load the window's content into it. Returning true reports that
         * the window was created.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // A new window from the main page replaces a popup still open; a popup's own popups nest.
            if (view === webView) popupWebView?.let { findViewById<ConstraintLayout>(R.id.login_mainLayout).removeView(it) }

            popupWebView = WebView(context)
            popupWebView?.layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            popupWebView?.settings?.javaScriptEnabled = true
            popupWebView?.settings?.domStorageEnabled = true
            popupWebView?.settings?.setAppCacheEnabled(true)
            // Removing "; wv" from the default user agent makes the popup send a user agent
            // without the WebView marker. The main WebView keeps its default user agent.
            popupWebView?.settings?.userAgentString = popupWebView?.settings?.userAgentString?.replace("; wv", "")

            popupWebView?.webViewClient = PageWebViewClient()
            popupWebView?.webChromeClient = PopupWebChromeClient()

            // Added last, the popup lies above the main WebView. The progress bar is raised above
            // both and stays shown until onPageFinished hides it.
            findViewById<ConstraintLayout>(R.id.login_mainLayout).addView(popupWebView)
            findViewById<ConstraintLayout>(R.id.login_mainLayout).bringChildToFront(findViewById(R.id.login_progressBar))
            findViewById<ProgressBar>(R.id.login_progressBar).visibility = View.VISIBLE

            (resultMsg.obj as WebView.WebViewTransport).webView = popupWebView
            resultMsg.sendToTarget()

            return true
        }
    }

    /**
     * A nested class without inner, so it keeps only the analytics instance and the context it is
     * given. Its bridged method is invoked from page JavaScript on a WebView background thread.
     */
    class AnalyticsWebInterface(private val analytics: FirebaseAnalytics, private val context: Context) {
        @JavascriptInterface
        fun logEvent(name: String, arguments: String?) {
            Log.e("interfaceLog name", parseJsonToBundle(arguments).toString())
            if(name.contentEquals("login") || name.contentEquals("sign_up")) {
                val bundle = parseJsonToBundle(arguments)
                analytics.logEvent(name, parseJsonToBundle(arguments))
                val logger = AppEventsLogger.newLogger(context)
                logger.logEvent(name, bundle)

                val eventName = if(name.contentEquals("login"))
                    "af_login"
                else
                if(name.contentEquals("sign_up"))
                    "af_complete_registration"
                else
                    name

                // Bundle entries are copied into a map for AppsFlyer. parseJsonToBundle stores
                // only strings, ints and doubles, so every copied value is non-null.
                val eventValue: MutableMap<String, Any> = HashMap()
                for (key in bundle.keySet()) {
                    eventValue[key] = bundle[key] as Any
                }
                AppsFlyerLib.getInstance().logEvent(context, eventName, eventValue)
            }
        }

        /**
         * Converts a flat JSON object into a Bundle, keeping String, Int and Double values and
         * skipping booleans, longs, nested objects, arrays and JSON null. Null or empty input, and
         * text that is not a JSON object, give an empty Bundle. For example,
         * {"a":"x","n":3,"f":1.5,"b":true} yields a=x, n=3 and f=1.5.
         */
        fun parseJsonToBundle(arguments: String?): Bundle {
            if (TextUtils.isEmpty(arguments)) {
                return Bundle()
            }
            val bundle = Bundle()
            try {
                val jsonObject = JSONObject(arguments!!)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = jsonObject[key]
                    if (value is String) {
                        bundle.putString(key, value)
                    } else if (value is Int) {
                        bundle.putInt(key, value)
                    } else if (value is Double) {
                        bundle.putDouble(key, value)
                    }
                }
                return bundle
            } catch (ignored: JSONException) {
            }
            return Bundle()
        }

        companion object
    }
}
