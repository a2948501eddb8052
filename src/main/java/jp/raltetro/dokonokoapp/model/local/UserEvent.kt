/*
 * Describes a user change whose action defaults to EDIT, its only value.
 */
package jp.raltetro.dokonokoapp.model.local

data class UserEvent(
    val action: Action = Action.EDIT
) : LocalEvent {
    enum class Action { EDIT }
}
