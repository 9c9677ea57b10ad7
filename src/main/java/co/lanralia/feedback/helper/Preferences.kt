/*
 * Holds compile-time string constants for a store name and its entry keys; as const vals, they are
 * inlined into every caller when compiled.
 */
package co.lanralia.feedback.helper

internal object Preferences {
    const val MOBILE_STORE = "LANRALIA_AUTH_STORE"
    const val API_URL = "LANRALIA_API_CACHE"
    const val ACCESS_KEY = "LANRALIA_ACCESS_KEY_CACHE"
    const val MOBILE_CACHE = "LANRALIA_MOBILE_CACHE"
    const val FEEDBACK_URL = "LANRALIA_FEEDBACK_CACHE"
    const val APP_ID = "LANRALIA_APP_ID_CACHE"
    const val TRACK_URL = "LANRALIA_TRACK_KEY_CACHE"
    const val TRIGGER_CACHE = "LANRALIA_TRIGGER_CACHE"
}
