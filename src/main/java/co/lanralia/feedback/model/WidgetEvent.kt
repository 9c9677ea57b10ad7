/*
 * Immutable widget event whose nullable fields are named in snake_case.
 */
package co.lanralia.feedback.model

data class WidgetEvent(
    val type: String?,
    val channel_id: String?,
    val channel_name: String?,
    val has_chat: Boolean?
)
