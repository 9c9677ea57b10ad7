package co.lanralia.feedback.helper

import co.lanralia.feedback.Lanralia

internal object LoggerHelper {
    fun logMessage(tag: String, message: String) {
        // Nothing is logged without a listener; tag "A" with message "b" gives "A: b".
        Lanralia.loggerListener()?.logMessage("$tag: $message")
    }
}
