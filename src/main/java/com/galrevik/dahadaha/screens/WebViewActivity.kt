/*
 * Shows a full-screen WebView that loads the URL passed in the "UrlToLoad" intent extra, with a
 * progress bar shown while pages load. Pages may open new windows, which appear in one child
 * WebView stacked over the main one. Both views use ProgressWebViewClient, so they share the
 * single progress bar. The back press first closes the child, then steps back through the main
 * history, and only then leaves the activity.
 */
package com.galrevik.dahadaha.screens

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.galrevik.dahadaha.R

@SuppressLint("SetJavaScriptEnabled")
class WebViewActivity : BaseActivity() {

  lateinit var webView: WebView
  /**
   * Null whenever no popup is open; onCreateWindow sets it and onBackPressed clears it.
   */
  var childWebView: WebView? = null

  override fun onBackPressed() {
    // The return exits onBackPressed itself, so one press closes only the popup.
    childWebView?.let {
      it.visibility = View.GONE
      findViewById<ConstraintLayout>(R.id.webview_mainLayout).removeView(childWebView)
      it.destroy()
      childWebView = null
      return
    }
    if (webView.canGoBack()) {
      webView.goBack()
    } else {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_web_view)

    webView = WebView(this).apply {
      layoutParams =
        ConstraintLayout.LayoutParams(
          ConstraintLayout.LayoutParams.MATCH_PARENT,
          ConstraintLayout.LayoutParams.MATCH_PARENT
        )
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.javaScriptCanOpenWindowsAutomatically = true
      // Without multiple-window support, onCreateWindow is not called and new windows load in this
      // same view.
      settings.setSupportMultipleWindows(true)
      settings.setAppCacheEnabled(true)
      webViewClient = ProgressWebViewClient()
      webChromeClient = MultiWindowChromeClient()
    }
    CookieManager.getInstance().apply {
      setAcceptCookie(true)
      setAcceptThirdPartyCookies(webView, true)
    }
    findViewById<ConstraintLayout>(R.id.webview_mainLayout).addView(webView)

    // addView put the WebView last, drawn over the layout's progress bar, so the bar is raised
    // again after it.
    findViewById<ConstraintLayout>(R.id.webview_mainLayout)
      .bringChildToFront(findViewById(R.id.webview_progressBar))

    val urlToLoad = intent.getStringExtra("UrlToLoad") ?: ""
    webView.loadUrl(urlToLoad)
  }

  override fun onPause() {
    super.onPause()
    webView.onPause()
    // pauseTimers pauses JavaScript timers for every WebView in the process, which is why onResume
    // must call resumeTimers.
    webView.pauseTimers()
  }

  override fun onResume() {
    super.onResume()
    webView.onResume()
    webView.resumeTimers()
  }

  /**
   * A page finishing in either the main or the child view hides the shared bar.
   */
  inner class ProgressWebViewClient : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
      findViewById<ProgressBar>(R.id.webview_progressBar).visibility = View.GONE
      super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      findViewById<ProgressBar>(R.id.webview_progressBar).visibility = View.VISIBLE
      super.onPageStarted(view, url, favicon)
    }
  }

  // Opens pages that request a new window in a child WebView on top of the main one.
  inner class MultiWindowChromeClient : WebChromeClient() {

    override fun onCreateWindow(
      view: WebView?,
      isDialog: Boolean,
      isUserGesture: Boolean,
      resultMsg: Message
    ): Boolean {
      // A second window replaces the child still shown.
      childWebView?.let { findViewById<ConstraintLayout>(R.id.webview_mainLayout).removeView(it); it.destroy() }
      childWebView = WebView(this@WebViewActivity).apply {
        layoutParams =
          ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
          )
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setAppCacheEnabled(true)
        webViewClient = ProgressWebViewClient()
      }
      findViewById<ConstraintLayout>(R.id.webview_mainLayout).addView(childWebView)
      findViewById<ConstraintLayout>(R.id.webview_mainLayout)
        .bringChildToFront(findViewById(R.id.webview_progressBar))
      findViewById<ProgressBar>(R.id.webview_progressBar).visibility = View.VISIBLE

      // The page's new window is bound to the child only when this transport message is sent, and
      // returning true reports that a window was created.
      val transport = resultMsg.obj as WebView.WebViewTransport
      transport.webView = childWebView
      resultMsg.sendToTarget()

      return true
    }
  }
}
