package co.lanralia.feedback.helper

/**
 * Process-wide mutable holder for one nullable name, initially null.
 */
internal object ActivityName {
    var name: String? = null
}
