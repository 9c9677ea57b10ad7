package co.lanralia.feedback.helper

/**
 * Callback contract that receives each log line, formatted by LoggerHelper as "tag: message".
 */
interface LoggerListener {
    fun logMessage(message: String)
}
