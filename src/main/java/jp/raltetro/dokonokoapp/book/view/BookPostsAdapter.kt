/*
 * Declares an optional book, a post list and an end flag, plus operations to append, clear and
 * reload posts.
 */
package jp.raltetro.dokonokoapp.book.view

import jp.raltetro.dokonokoapp.model.Book
import jp.raltetro.dokonokoapp.model.Post

interface BookPostsAdapter {

    var isEnded: Boolean

    var book: Book?
    var items: List<Post>

    fun addItems(items: List<Post>)

    fun clear()

    fun reload()

}
