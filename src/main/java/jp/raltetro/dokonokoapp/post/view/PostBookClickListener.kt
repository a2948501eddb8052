/*
 * Handles clicks on a book entry by passing the book given at construction to the owner's
 * presenter.
 */
package jp.raltetro.dokonokoapp.post.view

import android.view.View
import jp.raltetro.dokonokoapp.model.Book

internal class PostBookClickListener(public val book: Book, public val owner: PostsListElementView) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.presenter.onBookSelected(book)
    }
}
