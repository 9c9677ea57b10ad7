/*
 * Keeps the SDK configuration as one process-wide copy, cached in memory and persisted as JSON
 * under MOBILE_CACHE in private MOBILE_STORE preferences. saveSdkDetail serializes the object,
 * stores it and makes it current. getInstance returns the cached copy, or rebuilds it from
 * preferences when none is cached. deleteSdkDetail clears both. Preference reads and writes go
 * through Lanralia.context, so with no context only the in-memory copy changes.
 */
package co.lanralia.feedback.model

import android.content.Context

import co.lanralia.feedback.Lanralia
import co.lanralia.feedback.helper.LoggerHelper
import co.lanralia.feedback.helper.Preferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MobileSdk {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("app_id")
    var appId: String? = null

    @Expose
    @SerializedName("access_key")
    var accessKey: String? = null

    @Expose
    @SerializedName("mobile_channel")
    var mobileChannel: MobileChannel? = null

    @Expose
    @SerializedName("node_id")
    var nodeId: String? = null

    @Expose
    @SerializedName("radius")
    var radius: Int? = null

    /**
     * Defaults to true unless set or overwritten by stored JSON.
     */
    @Expose
    @SerializedName("is_full_screen")
    var isFullScreen: Boolean = true

    fun saveSdkDetail() {
        val gson = Gson()

        // Plain Gson() ignores @Expose, so every instance field is written, accessKey included.
        val sdk = gson.toJson(this)

        Lanralia.context?.apply {
            getSharedPreferences(Preferences.MOBILE_STORE, Context.MODE_PRIVATE)
                .edit()
                .putString(Preferences.MOBILE_CACHE, sdk)
                .apply()
        }

        // Set even when there is no context, so later getInstance calls return this object without
        // reading preferences.
        current = this
    }

    companion object {
        /**
         * Null means not loaded yet or deleted, so while it stays null each getInstance call reads
         * preferences again.
         */
        private var current: MobileSdk? = null

        fun deleteSdkDetail() {
            Lanralia.context?.apply {
                getSharedPreferences(Preferences.MOBILE_STORE, Context.MODE_PRIVATE)
                    .edit()
                    .remove(Preferences.MOBILE_CACHE)
                    .apply()
            }

            current = null
        }

        fun getInstance(): MobileSdk? {
            if (current == null) {
                // An exception from reading the context is logged and handled like a missing
                // context.
                val context: Context? = try {
                    Lanralia.context
                } catch (e: Exception) {
                    LoggerHelper.logMessage("Lanralia Mobile Sdk", "" + e.message)
                    null
                }

                val sdk: String? = context
                    ?.getSharedPreferences(Preferences.MOBILE_STORE, Context.MODE_PRIVATE)
                    ?.getString(Preferences.MOBILE_CACHE, null)

                // With nothing stored, current stays null and the next call retries the read.
                current = if (sdk != null) {
                    val gson = GsonBuilder().create()
                    gson.fromJson(sdk, MobileSdk::class.java)
                } else {
                    null
                }
            }

            return current
        }
    }
}
