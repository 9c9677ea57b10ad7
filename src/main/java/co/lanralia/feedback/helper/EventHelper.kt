package co.lanralia.feedback.helper

import co.lanralia.feedback.Lanralia

/**
 * Passes events to Lanralia's event listener; does nothing when that listener is null.
 */
internal object EventHelper {
    fun event(events: HashMap<String, Any?>) {
        Lanralia.eventListener()?.action(events)
    }
}
