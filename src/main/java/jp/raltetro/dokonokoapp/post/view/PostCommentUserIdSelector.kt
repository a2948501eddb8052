/*
 * Key function mapping a comment to the id of its author user.
 */
package jp.raltetro.dokonokoapp.post.view

import jp.raltetro.dokonokoapp.model.Comment

internal object PostCommentUserIdSelector: (Comment) -> Long {
    override fun invoke(comment: Comment) = comment.user.id
}
