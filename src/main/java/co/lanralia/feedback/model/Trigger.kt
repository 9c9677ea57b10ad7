/*
 * Holds the current trigger (flow id, customer id, payload and a hide-widget flag) in memory and
 * as JSON under TRIGGER_CACHE in the MOBILE_STORE preferences that MobileSdk also uses.
 * saveTrigger stores the object and makes it current, getInstance lazily reloads it from
 * preferences when none is cached, and deleteTrigger clears both. Without a context only the
 * in-memory copy changes.
 */
package co.lanralia.feedback.model

import android.content.Context

import co.lanralia.feedback.Lanralia
import co.lanralia.feedback.helper.Preferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Trigger {

    @Expose
    @SerializedName("flow_id")
    var flowId: String? = null

    @Expose
    @SerializedName("customer_id")
    var customerId: String? = null

    @Expose
    @SerializedName("payload")
    var payload: String? = null

    /**
     * Defaults to false unless set or overwritten by stored JSON.
     */
    @Expose
    @SerializedName("hide_widget")
    var hideWidget: Boolean = false

    fun saveTrigger() {
        val gson = Gson()

        // Plain Gson() ignores @Expose, so all instance fields are serialized.
        val trigger = gson.toJson(this)

        Lanralia.context?.apply {
            getSharedPreferences(Preferences.MOBILE_STORE, Context.MODE_PRIVATE)
                .edit()
                .putString(Preferences.TRIGGER_CACHE, trigger)
                .apply()
        }

        current = this
    }

    companion object {
        /**
         * Null means not loaded yet or deleted, so each getInstance call reads preferences until a
         * value is found.
         */
        private var current: Trigger? = null

        fun deleteTrigger() {
            Lanralia.context?.apply {
                getSharedPreferences(Preferences.MOBILE_STORE, Context.MODE_PRIVATE)
                    .edit()
                    .remove(Preferences.TRIGGER_CACHE)
                    .apply()
            }

            current = null
        }

        fun getInstance(): Trigger? {
            if (current == null) {
                // No try/catch here, so any exception from Lanralia.context reaches the caller.
                val trigger: String? = Lanralia.context
                    ?.getSharedPreferences(Preferences.MOBILE_STORE, Context.MODE_PRIVATE)
                    ?.getString(Preferences.TRIGGER_CACHE, null)

                // A missing entry keeps current null, and the next call tries again.
                current = if (trigger != null) {
                    val gson = GsonBuilder().create()
                    gson.fromJson(trigger, Trigger::class.java)
                } else {
                    null
                }
            }

            return current
        }
    }
}
