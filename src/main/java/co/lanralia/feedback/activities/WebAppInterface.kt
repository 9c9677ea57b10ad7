/*
 * Connects JavaScript in the WebView to the hosting activity. The page sends JSON widget events to
 * receiveMessage and content heights to resize. Close and submit events cancel the runnable in
 * LanraliaActivity.PendingTask, record an action in ActivityName.name and finish the activity.
 * resize animates the WebView's layout height. The WebView calls these methods on a background
 * thread, so UI work is posted to the main looper or the UI thread.
 */
package co.lanralia.feedback.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

import co.lanralia.feedback.helper.ActivityName
import co.lanralia.feedback.helper.LoggerHelper
import co.lanralia.feedback.helper.LanraliaActions
import co.lanralia.feedback.model.WidgetEvent

import com.google.gson.Gson

class WebAppInterface(private var activity: Activity, private var webView: WebView) {
    val TAG = "LanraliaWebInterface"
    @JavascriptInterface
    fun receiveMessage(data: String): Boolean {
        // Drops the first and last characters, such as the quotes around a stringified payload, so
        // data must be at least two characters long. Then every backslash is removed, turning
        // \"type\" into "type".
        var dataString = data.substring(1, data.length - 1)
        dataString = dataString.replace("\\", "")
        val event = Gson().fromJson(dataString, WidgetEvent::class.java)
        when (event.type) {
            "PSN_WEB_WIDGET_CLOSED" -> {
                ActivityName.name = LanraliaActions.BUTTON.name
                // The runnable is cancelled before the references are cleared, since it can no
                // longer be removed once they are null.
                val handlerInstance = LanraliaActivity.PendingTask.handler
                val runnableInstance = LanraliaActivity.PendingTask.runnable
                if (handlerInstance != null && runnableInstance != null) {
                    handlerInstance.removeCallbacks(runnableInstance)
                }
                LanraliaActivity.PendingTask.handler = null
                LanraliaActivity.PendingTask.runnable = null
                activity.finish()
            }
            "PSN_FEEDBACK_SUBMITTED" -> {
                // With chat, only the pending runnable is cancelled. The activity stays open and
                // the PendingTask fields keep their values.
                if (event.has_chat != null && event.has_chat == true) {
                    val handlerInstance = LanraliaActivity.PendingTask.handler
                    val runnableInstance = LanraliaActivity.PendingTask.runnable
                    if (handlerInstance != null && runnableInstance != null) {
                        handlerInstance.removeCallbacks(runnableInstance)
                    }
                    return true
                }
                // Without chat, the activity closes 3000 ms later on the main thread, after the
                // pending task is cancelled and cleared and SEND_FEEDBACK is recorded.
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    val handlerInstance = LanraliaActivity.PendingTask.handler
                    val runnableInstance = LanraliaActivity.PendingTask.runnable
                    if (handlerInstance != null && runnableInstance != null) {
                        handlerInstance.removeCallbacks(runnableInstance)
                    }
                    ActivityName.name = LanraliaActions.SEND_FEEDBACK.name
                    LanraliaActivity.PendingTask.handler = null
                    LanraliaActivity.PendingTask.runnable = null
                    activity.finish()
                }, 3000)

            }
            // events without a type are ignored silently
            null -> {
            }
            else -> {
                LoggerHelper.logMessage(TAG,"Undefined Event")
            }
        }

        // Returns true for every event, whether it is handled, logged or ignored.
        return true
    }

    @JavascriptInterface
    fun resize(height: String) {
        try {
            // Gives up before touching the UI when the height is not numeric.
            height.toFloat()
        } catch (e: Exception) {
            return
        }
        activity.runOnUiThread {
            val displayMetrics = Resources.getSystem().displayMetrics
            val screenHeight = displayMetrics.heightPixels
            val scale = displayMetrics.density
            val lp = webView.layoutParams
            try {
                // Animates from the current height to height times density plus 2 px, plus 400.
                // For example, "100" at density 2.0 gives 602. A value that parses as a float but
                // not as an Int fails here and is logged.
                ValueAnimator.ofInt(lp.height, (height.toInt() * scale + 2f).toInt() + 400)
                    .apply {
                        addUpdateListener { animation ->
                            val value = animation.animatedValue as Int
                            // Frames at or above screenHeight minus 300 are skipped, so the view
                            // keeps its last smaller height.
                            if (value < screenHeight-300 ){
                                lp.height = value
                                webView.layoutParams = lp
                            }
                        }
                        duration = 200
                    }.start()
            } catch (e: java.lang.Exception) {
                LoggerHelper.logMessage(TAG,e.message.toString())
            }
        }
    }
}
