package co.lanralia.feedback.helper

import co.lanralia.feedback.model.MobileSdk
import co.lanralia.feedback.model.Trigger

/**
 * Calls MobileSdk.deleteSdkDetail and then Trigger.deleteTrigger, always in that order.
 */
internal object DestroyHelper {
    fun destroy() {
        MobileSdk.deleteSdkDetail()
        Trigger.deleteTrigger()
    }
}
