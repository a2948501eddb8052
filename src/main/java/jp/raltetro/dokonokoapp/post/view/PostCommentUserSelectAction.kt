/*
 * Callback run when a comment's author is chosen; it reports comment.user to the owner's presenter
 * and ignores the group and post it also holds.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.ViewGroup
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.Post

internal class PostCommentUserSelectAction(public val comment: Comment, public val group: ViewGroup, val owner: PostsListElementView, public val post: Post) : () -> Unit {
    override fun invoke() {
        owner.presenter.onUserSelected(comment.user)
    }
}
