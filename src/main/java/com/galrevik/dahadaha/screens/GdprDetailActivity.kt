/*
 * Displays a web document and its title, taken from the launching intent's contentUrl and
 * contentTitle extras. JavaScript, DOM storage and app cache are enabled before anything loads.
 */
package com.galrevik.dahadaha.screens

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatTextView
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.views.NavbarView

class GdprDetailActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gdpr_detail)

        val navbar : NavbarView? = findViewById(R.id.gdprDetail_navBar)
        navbar?.type = NavbarView.Type.Back

        var webView : WebView = findViewById(R.id.gdprDetail_webView)
        var webSettings : WebSettings = webView.getSettings()

        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webView.getSettings().setAppCacheEnabled(true)

        // link
        intent?.getStringExtra("contentUrl")?.let {
            // Runs only when contentUrl is present, after the settings above, so the page loads
            // with them; without the extra the WebView stays blank.
            findViewById<WebView>(R.id.gdprDetail_webView).loadUrl(it)
        }

        // title
        intent?.getStringExtra("contentTitle")?.let {
            // A missing contentTitle leaves the layout's own title text in place.
            findViewById<AppCompatTextView>(R.id.gdprDetail_title).text = it
        }
    }
}
