package co.lanralia.feedback.helper

import co.lanralia.feedback.Lanralia

internal object LoggerHelper {
    fun logMessage(TAG: String, message: String) {
        // Nothing is logged without a listener; TAG "A" with message "b" gives "A: b".
        Lanralia.loggerListener()?.logMessage("$TAG: $message")
    }
}
