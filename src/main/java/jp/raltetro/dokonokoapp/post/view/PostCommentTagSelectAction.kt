package jp.raltetro.dokonokoapp.post.view

import android.view.ViewGroup
import jp.raltetro.dokonokoapp.model.Comment
import jp.raltetro.dokonokoapp.model.Post

internal class PostCommentTagSelectAction(public val comment: Comment, public val group: ViewGroup, val owner: PostsListElementView, public val post: Post) : (String) -> Unit {
    /**
     * Comment tags reach the same presenter call as post tags.
     */
    override fun invoke(tag: String) {
        owner.presenter.onTagSelected(tag)
    }
}
