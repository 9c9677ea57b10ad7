/*
 * Keeps a reference to the activity that was last created, started or resumed, fed by the
 * platform's activity lifecycle callbacks once this object is registered, and logs start, stop and
 * destroy events through LoggerHelper. This class only clears currentContext and never assigns it.
 */
package co.lanralia.feedback.helper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

internal class ApplicationLifecycleHelper : Application.ActivityLifecycleCallbacks {

    companion object {
        val TAG = ApplicationLifecycleHelper::class.java.simpleName
    }

    /**
     * Overwritten on each create, start and resume; when two activities overlap, the latest
     * callback wins.
     */
    var currentActivity : Activity? = null
    var currentContext : Context? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
        LoggerHelper.logMessage(TAG, "Application Did Start")
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {

    }

    /**
     * Neither pause nor stop clears currentActivity; only destroying that same activity does.
     */
    override fun onActivityStopped(activity: Activity) {
        LoggerHelper.logMessage(TAG, "Application Did Stop")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        // Runs on any activity's destroy; only the current one's clears what is tracked.
        if (activity === currentActivity) {
            currentActivity = null
            currentContext = null
        }
        LoggerHelper.logMessage(TAG, "Activity Destroyed")
    }

}
