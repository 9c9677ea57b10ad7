/*
 * Keeps one process-wide SDK instance, created by boot, and routes survey display and event
 * tracking to LanraliaManager. boot replaces any earlier instance, moves the activity lifecycle
 * callbacks to the new one and seeds its current context with the application context. show and
 * track then store the caller's context on that helper before calling the manager. Listeners live
 * on the instance, so they must be set after boot and are dropped when boot runs again.
 * getCurrentContext, show and track read the instance unchecked, so boot must run first.
 */
package co.lanralia.feedback

import android.app.Application
import android.content.Context

import co.lanralia.feedback.helper.ActionListener
import co.lanralia.feedback.helper.ApplicationLifecycleHelper
import co.lanralia.feedback.helper.DestroyHelper
import co.lanralia.feedback.helper.LoggerHelper
import co.lanralia.feedback.helper.LoggerListener
import co.lanralia.feedback.helper.MergeCustomer
import co.lanralia.feedback.helper.NetworkHelper
import co.lanralia.feedback.managers.LanraliaManager
import co.lanralia.feedback.model.MobileSdk
import co.lanralia.feedback.model.LanraliaCustomer

import java.util.HashMap

class Lanralia {
    var mLoggerListener: LoggerListener? = null
    var mActionListener: ActionListener? = null
    private val lifecycleHelper = ApplicationLifecycleHelper()

    companion object {
        private lateinit var _lanralia: Lanralia
        private val logTag = "LanraliaBoot"

        fun boot(
            application: Application,
            appId: String,
            accessKey: String,
            apiUrl: String,
            feedbackUrl: String,
            eventUrl: String? = null
        ) {
            // Unregistering the old instance's helper stops repeated boot calls from leaving
            // several helpers registered.
            if (::_lanralia.isInitialized) application.unregisterActivityLifecycleCallbacks(_lanralia.lifecycleHelper)
            _lanralia = Lanralia()
            LoggerHelper.logMessage(logTag, "Setup Lanralia SDK")
            _lanralia.lifecycleHelper.let(application::registerActivityLifecycleCallbacks)
            // Seeds the context so getCurrentContext has a value before any activity callback
            // arrives.
            _lanralia.lifecycleHelper.currentContext = application.applicationContext
            // Passes the credentials and URLs to the manager; eventUrl may stay null.
            LanraliaManager.getMobileSdkDetail(appId, accessKey, apiUrl, feedbackUrl, eventUrl)
        }

        fun destroy() {
            DestroyHelper.destroy()
        }


        // Returns null instead of throwing when boot has not run.
        fun eventListener(): ActionListener? {
            if (!::_lanralia.isInitialized) {
                return null
            }

            return _lanralia.mActionListener
        }

        // Reduces whatever context is current, such as an activity passed to show, to its
        // application context.
        internal val context: Context? get() {
            return getCurrentContext()?.applicationContext
        }

        fun getCurrentContext(): Context? {
            return _lanralia.lifecycleHelper.currentContext
        }

        fun loggerListener(): LoggerListener? {
            if (!::_lanralia.isInitialized) {
                return null
            }

            return _lanralia.mLoggerListener
        }

        // Ignored before boot, and lost after a later boot because the listener is held by the
        // replaced instance.
        fun setActionListener(actionListener: ActionListener) {
            if (::_lanralia.isInitialized) {
                _lanralia.mActionListener = actionListener
            }
        }

        fun setLoggerListener(loggerListener: LoggerListener) {
            if (::_lanralia.isInitialized) {
                _lanralia.mLoggerListener = loggerListener
            }
        }

        fun show(
            flowId: String? = null,
            language: String? = null,
            payload: HashMap<String, String>? = null,
            lanraliaCustomer: LanraliaCustomer? = null,
            context: Context
        ) {
            // Offline calls return before touching the instance or the stored context.
            if (!NetworkHelper.isConnect(context)) return
            // The caller's context replaces the stored one, so later context reads return it.
            _lanralia.lifecycleHelper.currentContext = context
            val sdk = MobileSdk.getInstance()
            // Without cached SDK details the raw customer goes to getAll; otherwise the cached
            // appId and accessKey go to getTrigger with a merged customer.
            if (sdk == null) {
                LanraliaManager.getAll(context, flowId, lanraliaCustomer, language, payload)
            } else {
                val customer = MergeCustomer.mergeLanraliaCustomerToCustomer(lanraliaCustomer)
                LanraliaManager.getTrigger(
                    context,
                    sdk.appId.toString(),
                    sdk.accessKey.toString(),
                    flowId,
                    customer,
                    language,
                    payload
                )
            }
        }

        fun track(
            event: String,
            payload: HashMap<String, String>? = null,
            lanraliaCustomer: LanraliaCustomer? = null,
            context: Context
        ) {
            // Same connectivity gate and context update as show, but the customer is always
            // merged.
            if (!NetworkHelper.isConnect(context)) return
            _lanralia.lifecycleHelper.currentContext = context
            LanraliaManager.getTrack(
                event,
                payload,
                MergeCustomer.mergeLanraliaCustomerToCustomer(lanraliaCustomer),
                context
            )
        }
    }
}
