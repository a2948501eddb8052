/*
 * Handles a click on a comment control by calling onClickComment on the owner's presenter; neither
 * the post nor the flag it stores is forwarded.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.View
import jp.raltetro.dokonokoapp.model.Post

internal class PostCommentClickListener(public val hasOriginamComment: Boolean, private val owner: PostsListElementView, public val post: Post) : View.OnClickListener {
    override fun onClick(view: View?) {
        owner.presenter.onClickComment()
    }
}
