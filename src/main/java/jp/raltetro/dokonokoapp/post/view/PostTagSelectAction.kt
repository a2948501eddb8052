package jp.raltetro.dokonokoapp.post.view

import android.view.ViewGroup
import jp.raltetro.dokonokoapp.model.Post

internal class PostTagSelectAction(public val text: String, public val group: ViewGroup, val owner: PostsListElementView, public val post: Post) : (String?) -> Unit {
    /**
     * A null tag selects nothing.
     */
    override fun invoke(tag: String?) {
        tag?.let { owner.presenter.onTagSelected(it) }
    }
}
