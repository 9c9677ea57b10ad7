package co.lanralia.feedback.helper

/**
 * Four action constants, whose declaration order gives ordinals BUTTON=0 through OPENED=3.
 */
internal enum class LanraliaActions {
    BUTTON, SEND_FEEDBACK, OUTSIDE, OPENED
}
