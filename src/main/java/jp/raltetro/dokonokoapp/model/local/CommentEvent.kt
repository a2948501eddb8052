/*
 * Describes a comment change on a post; commentId and text have no defaults and may be null.
 */
package jp.raltetro.dokonokoapp.model.local

data class CommentEvent(
    val postId: Long,
    val action: Action,
    val commentId: Long?,
    val text: String?
) : LocalEvent {
    enum class Action { CREATE, EDIT, DELETE }
}
