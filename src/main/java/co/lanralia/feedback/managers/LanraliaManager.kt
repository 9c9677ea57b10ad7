/*
 * Runs the feedback SDK's network flow. Credentials and server URLs are kept in the private
 * shared-preferences store Preferences.MOBILE_STORE, reached through Lanralia.context.
 * getMobileSdkDetail is the setup call that writes them. getAll and getTrigger read them back
 * through the two load helpers, ask the server for a trigger, and start LanraliaActivity when the
 * trigger calls for it. getTrack posts an event to the stored track URL and passes any returned
 * flow to getTrigger. All requests are asynchronous Retrofit callbacks, and a missing setting or
 * failed request is only logged or skipped.
 */
package co.lanralia.feedback.managers

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import co.lanralia.feedback.Lanralia
import co.lanralia.feedback.activities.LanraliaActivity
import co.lanralia.feedback.api.InjectorService
import co.lanralia.feedback.helper.LoggerHelper
import co.lanralia.feedback.helper.MergeCustomer
import co.lanralia.feedback.helper.Preferences
import co.lanralia.feedback.model.Customer
import co.lanralia.feedback.model.Event
import co.lanralia.feedback.model.MobileSdk
import co.lanralia.feedback.model.LanraliaCustomer
import co.lanralia.feedback.model.Trigger
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no mutable fields of its own, so every value that outlives a call goes through shared
 * preferences.
 */
internal object LanraliaManager {

    private val TAG = LanraliaManager::class.java.simpleName



    /**
     * Does nothing when Lanralia.context is null. Each key gets its own edit and asynchronous
     * apply, so the two values are written independently.
     */
    fun saveApiAndFeedbackUrls(apiUrl: String, feedbackUrl: String) {
        Lanralia.context?.getSharedPreferences(Preferences.MOBILE_STORE, MODE_PRIVATE)?.apply {
            edit().putString(Preferences.API_URL, apiUrl).apply()
            edit().putString(Preferences.FEEDBACK_URL, feedbackUrl).apply()
        }
    }


    /**
     * Returns without any request unless the URLs and credentials were stored earlier, for example
     * by getMobileSdkDetail. The trigger request is sent only after the SDK detail request returns
     * 200.
     */
    fun getAll(
        context: Context,
        flowId: String?,
        lanraliaCustomer: LanraliaCustomer?,
        language: String?,
        payload: HashMap<String, String>?
    ) {
        // Each elvis return ends getAll silently when a pair is missing or blank; nothing is
        // logged.
        val apiUrlAndFeedbackUrl = loadApiUrlAndFeedbackUrl()?:return
        val appIdAndAccessKey = loadAppIdAndAccessKey()?:return

        // The URL is assigned before appService is read; getMobileSdkDetail and getTrigger follow
        // the same order.
        InjectorService.url = apiUrlAndFeedbackUrl.first
        val feedbackUrl = apiUrlAndFeedbackUrl.second
        val service = InjectorService.appService

        service.getSdkDetail(
            appIdAndAccessKey.first,
            appIdAndAccessKey.second
        ).enqueue(object : Callback<MobileSdk> {
            override fun onResponse(call: Call<MobileSdk>, response: Response<MobileSdk>) {
                when (response.code()) {
                    200 -> {

                        LoggerHelper.logMessage(
                            TAG,
                            "Sdk Detail Complete"
                        )

                        // Writes the API and feedback URLs that were just loaded from preferences
                        // back to the same keys, this time only after a 200 reply.
                        saveApiAndFeedbackUrls(apiUrlAndFeedbackUrl.first, feedbackUrl = feedbackUrl)

                        response.body()?.saveSdkDetail()
                        val param = HashMap<String, Any>()
                        lanraliaCustomer?.let {
                            // The labelled return leaves only the let lambda. When the merge
                            // yields null, no "customer" key is added and the trigger request is
                            // still sent.
                            param["customer"] = MergeCustomer.mergeLanraliaCustomerToCustomer(it)?:return@let
                        }
                        payload?.let { param["payload"] = it }
                        // Uses appId and accessKey from the response body, not the stored pair.
                        // Through the string templates a null body or field becomes the literal
                        // text "null".
                        service.getTrigger(
                            "${response.body()?.appId}", "${response.body()?.accessKey}", flowId,
                            param
                        ).enqueue(object : Callback<Trigger> {
                            override fun onResponse(
                                call: Call<Trigger>,
                                response: Response<Trigger>
                            ) {
                                when (response.code()) {
                                    200 -> {
                                        // A 200 reply whose body or flowId is null is logged as a
                                        // failure, and nothing is saved or launched.
                                        if (response.body()?.flowId == null) {
                                            LoggerHelper.logMessage(
                                                TAG,
                                                "Sdk Trigger Failed"
                                            )
                                            return
                                        }
                                        LoggerHelper.logMessage(
                                            TAG,
                                            "Sdk Trigger Complete"
                                        )
                                        // Only an explicit true skips the launch; a null
                                        // hideWidget lets it go ahead.
                                        if (response.body()?.hideWidget == true) {
                                            LoggerHelper.logMessage(
                                                TAG,
                                                "The Customer Already Opened Survey"
                                            )
                                            return
                                        }
                                        // The trigger is saved before the activity starts, so the
                                        // saved trigger exists by the time the activity launches.
                                        response.body()?.saveTrigger()
                                        val intent = Intent()
                                        intent.setClass(
                                            context,
                                            LanraliaActivity::class.java
                                        )
                                        // Android requires FLAG_ACTIVITY_NEW_TASK when
                                        // startActivity is called from a non-Activity context,
                                        // such as an application context. SINGLE_TOP reuses the
                                        // activity if it is already on top.
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        // language may be null, in which case the "lang" extra is
                                        // stored as null.
                                        intent.putExtra("lang", language)
                                        intent.putExtra(
                                            "base64String",
                                            response.body()?.payload
                                        )
                                        context.startActivity(intent)
                                    }
                                    else -> {
                                        LoggerHelper.logMessage(
                                            TAG,
                                            "Sdk Trigger Failed"
                                        )
                                    }
                                }
                            }

                            override fun onFailure(call: Call<Trigger>, t: Throwable) {
                                LoggerHelper.logMessage(
                                    TAG,
                                    "Sdk Trigger Failed"
                                )
                            }
                        })


                    }
                    else -> {
                        LoggerHelper.logMessage(
                            TAG,
                            "Sdk Detail Failed"
                        )
                    }
                }
            }

            override fun onFailure(call: Call<MobileSdk>, t: Throwable) {
                LoggerHelper.logMessage(
                    TAG,
                    "Sdk Detail Failed"
                )


            }
        })

    }

    /**
     * Setup entry point. It stores appId and accessKey and, only when eventUrl is non-null, the
     * track URL; a null eventUrl leaves any earlier track URL in place. Blank strings are stored
     * as given, but the load helpers later treat them as missing.
     */
    fun getMobileSdkDetail(
        appId: String,
        accessKey: String,
        apiUrl: String,
        feedbackUrl: String,
        eventUrl: String?
    ) {
        InjectorService.url = apiUrl
        val service = InjectorService.appService
        Lanralia.context?.getSharedPreferences(Preferences.MOBILE_STORE, MODE_PRIVATE)?.apply {
            edit().putString(Preferences.APP_ID, appId).apply()
            edit().putString(Preferences.ACCESS_KEY, accessKey).apply()
            eventUrl?.let {
                edit().putString(Preferences.TRACK_URL, eventUrl).apply()
            }
        }

        service.getSdkDetail(
            appId,
            accessKey
        ).apply {

            // The URLs are saved before the request is enqueued, whatever its outcome. getAll and
            // getTrigger can therefore proceed even if this detail request fails.
            saveApiAndFeedbackUrls(apiUrl, feedbackUrl)

            enqueue(object : Callback<MobileSdk> {
                override fun onResponse(call: Call<MobileSdk>, response: Response<MobileSdk>) {
                    when (response.code()) {
                        200 -> {
                            LoggerHelper.logMessage(
                                TAG,
                                "Sdk Detail Complete"
                            )
                            // Only a 200 reply with a non-null body saves SDK details; all other
                            // outcomes are just logged.
                            response.body()?.saveSdkDetail()
                        }
                        else -> {
                            LoggerHelper.logMessage(
                                TAG,
                                "Sdk Detail Failed"
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<MobileSdk>, t: Throwable) {
                    LoggerHelper.logMessage(
                        TAG,
                        "Sdk Detail Failed"
                    )
                }
            })
        }
    }

    /**
     * Needs a stored track URL and stored credentials, otherwise it returns without sending. It
     * posts to the full track URL and does not set InjectorService.url.
     */
    fun getTrack(
        event: String,
        payload: HashMap<String, String>?,
        customer: Customer?,
        context: Context
    ) {
        val trackUrl = trackUrl ?: return
        val service = InjectorService.appService
        // The credentials are read now and captured by the callback, so later changes to
        // preferences do not affect this event's trigger call.
        val appIdAndAccessKey = loadAppIdAndAccessKey()?:return
        val param = HashMap<String, Any>()
        param["event"] = event
        payload?.let { param["payload"] = it }
        customer?.let { param["customer"] = it }
        service.getTrack(
            trackUrl,
            param
        ).enqueue(object : Callback<Event> {
            override fun onFailure(call: Call<Event>, t: Throwable) {
                LoggerHelper.logMessage(
                    TAG,
                    "Sdk Track Failed: ${t.message}"
                )
            }

            override fun onResponse(call: Call<Event>, response: Response<Event>) {
                // The HTTP status is not checked here; any response with a parseable body is
                // handled, and a null body does nothing.
                response.body()?.let {
                    // Non-local return from onResponse: an event reply without a flow ends the
                    // chain quietly.
                    if (it.flowId.isNullOrEmpty()) return
                    getTrigger(
                        context,
                        appIdAndAccessKey.first,
                        appIdAndAccessKey.second,
                        response.body()!!.flowId,
                        customer?.apply {
                            response.body()?.let {
                                if (it.customer == null) return@let
                                if (it.customer!!.isBlank()) return@let
                                externalId = response.body()!!.customer
                            }
                        },
                        null,
                        payload
                    )
                }
            }
        })

    }

    /**
     * This reads from preferences on every access. It is null when Lanralia.context is unset or no
     * event URL was stored.
     */
    val trackUrl: String?
        get() {
            return Lanralia.context?.getSharedPreferences(Preferences.MOBILE_STORE, MODE_PRIVATE)
                ?.getString(Preferences.TRACK_URL, null)
        }

    /**
     * Credentials come from the caller, but the API URL must already be stored, otherwise the call
     * returns with nothing sent. The reply is handled as in getAll's inner trigger step.
     */
    fun getTrigger(
        context: Context,
        appId: String,
        accessKey: String,
        flowId: String?,
        customer: Customer?,
        language: String?,
        payload: HashMap<String, String>?
    ) {
        val apiUrlAndFeedbackUrl = loadApiUrlAndFeedbackUrl()?:return
        InjectorService.url = apiUrlAndFeedbackUrl.first
        val service = InjectorService.appService
        val param = HashMap<String, Any>()
        // The customer is sent as given, unlike getAll, which first converts a LanraliaCustomer
        // through MergeCustomer.
        customer?.let { param["customer"] = it }
        payload?.let { param["payload"] = it }
        service.getTrigger(appId, accessKey, flowId, param)
            .enqueue(object : Callback<Trigger> {
                override fun onResponse(call: Call<Trigger>, response: Response<Trigger>) {
                    when (response.code()) {
                        200 -> {
                            // Same rule as in getAll: a null body or flowId counts as failure even
                            // when the status is 200.
                            if (response.body()?.flowId == null) {
                                LoggerHelper.logMessage(
                                    TAG,
                                    "Sdk Trigger Failed"
                                )
                                return
                            }
                            LoggerHelper.logMessage(
                                TAG,
                                "Sdk Trigger Complete"
                            )
                            // An explicit true ends handling after the completion log, so no
                            // trigger is saved and no activity starts.
                            if (response.body()?.hideWidget == true) {
                                LoggerHelper.logMessage(
                                    TAG,
                                    "The Customer Already Opened Survey"
                                )
                                return
                            }
                            response.body()?.saveTrigger()
                            val intent = Intent()
                            intent.setClass(
                                context,
                                LanraliaActivity::class.java
                            )
                            // The flags are required for the same reason as in getAll, since the
                            // context may not be an Activity.
                            intent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra("lang", language)
                            // The trigger's payload is passed to the activity as the
                            // "base64String" extra and may be null.
                            intent.putExtra("base64String", response.body()?.payload)
                            context.startActivity(intent)
                        }
                        else -> {
                            LoggerHelper.logMessage(
                                TAG,
                                "Sdk Trigger Failed"
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<Trigger>, t: Throwable) {
                    LoggerHelper.logMessage(
                        TAG,
                        "Sdk Trigger Failed"
                    )
                }
            })
    }

    /**
     * The returns inside the inline lambdas leave this function directly. A pair comes back only
     * when both keys exist and neither is blank. Example: API_URL is set but FEEDBACK_URL is
     * absent, so the inner let never runs and the code falls through to the final null. A blank
     * value returns null early.
     */
    fun loadApiUrlAndFeedbackUrl(): Pair<String, String>? {
        Lanralia.context?.getSharedPreferences(Preferences.MOBILE_STORE, MODE_PRIVATE)
            ?.apply {
                getString(Preferences.API_URL, null)?.let { apiUrl ->
                    getString(Preferences.FEEDBACK_URL, null)?.let { feedbackUrl ->
                        if (apiUrl.isBlank() || feedbackUrl.isBlank()) return null
                        return Pair(apiUrl, feedbackUrl)
                    }
                }
            }
        return null
    }

    /**
     * Follows the same rules as loadApiUrlAndFeedbackUrl: both APP_ID and ACCESS_KEY must be
     * present and non-blank, and a null Lanralia.context also yields null.
     */
    fun loadAppIdAndAccessKey(): Pair<String, String>? {
        Lanralia.context?.getSharedPreferences(Preferences.MOBILE_STORE, MODE_PRIVATE)
            ?.apply {
                getString(Preferences.APP_ID, null)?.let { appId ->
                    getString(Preferences.ACCESS_KEY, null)?.let { accessKey ->
                        if (appId.isBlank() || accessKey.isBlank()) return null
                        return Pair(appId, accessKey)
                    }
                }
            }
        return null
    }

}
