/*
 * Handles clicks on a user name by sending the user fixed at construction, not the post's user, to
 * the owner's presenter.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.View
import android.widget.TextView
import jp.raltetro.dokonokoapp.model.Post
import jp.raltetro.dokonokoapp.model.User

internal class PostUserClickListener(public val user: User, public val textView: TextView, public val owner: PostsListElementView, public val post: Post) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.presenter.onUserSelected(user)
    }
}
