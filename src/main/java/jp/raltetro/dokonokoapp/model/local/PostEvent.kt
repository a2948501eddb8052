/*
 * Describes a create, edit or delete of a post, identified only by its id.
 */
package jp.raltetro.dokonokoapp.model.local

data class PostEvent(
    val postId: Long,
    val action: Action
) : LocalEvent {
    enum class Action { CREATE, EDIT, DELETE }
}
