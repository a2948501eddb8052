/*
 * Request body with one optional description for editing a post comment.
 */
package jp.raltetro.dokonokoapp.api.model.request

class ModifyPostCommentParams(
    val description: String?
)
