/*
 * Reports the post's own user to the presenter; a post whose user is null throws
 * NullPointerException here.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.ViewGroup
import jp.raltetro.dokonokoapp.model.Post

internal class PostUserSelectAction(public val text: String, public val group: ViewGroup, val owner: PostsListElementView, public val post: Post) : () -> Unit {
    override fun invoke() {
        owner.presenter.onUserSelected(post.user!!)
    }
}
