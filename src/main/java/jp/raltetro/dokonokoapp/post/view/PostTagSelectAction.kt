/*
 * Callback for a chosen post tag that passes the tag argument, not the stored text, to the owner's
 * presenter.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.ViewGroup
import jp.raltetro.dokonokoapp.model.Post

internal class PostTagSelectAction(public val text: String, public val group: ViewGroup, val owner: PostsListElementView, public val post: Post) : (String) -> Unit {
    /**
     * The tag is forwarded to onTagSelected unchanged.
     */
    override fun invoke(tag: String) {
        owner.presenter.onTagSelected(tag)
    }
}
