package co.lanralia.feedback.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import co.lanralia.feedback.helper.ActivityName
import co.lanralia.feedback.helper.EventHelper
import co.lanralia.feedback.helper.LanraliaActions
import co.lanralia.feedback.managers.LanraliaManager
import co.lanralia.feedback.model.MobileSdk
import co.lanralia.feedback.model.Trigger

/**
 * The feedback widget: the stored feedback URL, with the trigger's "lang" and "base64String"
 * extras as its lang and payload query parameters, in a WebView bridged to WebAppInterface.
 */
class LanraliaActivity : Activity() {

    /**
     * A task pending on this screen, which the widget's close and submit events cancel
     * (WebAppInterface). This screen itself posts none.
     */
    object PendingTask {
        var handler: Handler? = null
        var runnable: Runnable? = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar)
        super.onCreate(savedInstanceState)
        ActivityName.name = null
        val feedbackUrl = LanraliaManager.loadApiUrlAndFeedbackUrl()?.second
        if (feedbackUrl == null) {
            finish()
            return
        }
        ActivityName.name = LanraliaActions.OPENED.name
        event(LanraliaActions.OPENED.name)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(WebAppInterface(this, webView), "Android")
        // Full screen fills the window; otherwise the widget sits at the bottom, grows by resize,
        // and a tap on the dimmed rest closes it.
        val fullScreen = MobileSdk.getInstance()?.isFullScreen ?: true
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.argb(128, 0, 0, 0))
        root.setOnClickListener {
            ActivityName.name = LanraliaActions.OUTSIDE.name
            finish()
        }
        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
        setContentView(root)

        webView.loadUrl(
            Uri.parse(feedbackUrl).buildUpon()
                .appendQueryParameter("lang", intent.getStringExtra("lang") ?: "")
                .appendQueryParameter("payload", intent.getStringExtra("base64String") ?: "")
                .build().toString()
        )
    }

    override fun onDestroy() {
        // A back press leaves OPENED, and counts as closing from outside the widget.
        val name = ActivityName.name
        if (isFinishing && name != null) {
            event(if (name == LanraliaActions.OPENED.name) LanraliaActions.OUTSIDE.name else name)
            ActivityName.name = null
        }
        super.onDestroy()
    }

    private fun event(action: String) {
        EventHelper.event(hashMapOf("action" to action, "flow_id" to Trigger.getInstance()?.flowId))
    }
}
